/*
 * Logs a debug message for every broadcast it receives, whatever the action, and does nothing
 * else.
 */
package org.ralrevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d("NNDX", "boot completed ");
	}
}
