/*
 * Starts IMService whenever this receiver gets a broadcast while the device reports a connected
 * network. isNetworkConnected checks each network the ConnectivityManager lists and stops at the
 * first connected one.
 */
package com.dorriza.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class IMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkConnected(context)) {
            Intent startServiceIntent = new Intent(context, IMService.class);
            context.startService(startServiceIntent);
        }
    }

    public boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty array or no connected entry leaves the result false, so the service is not
        // started.
        NetworkInfo[] allNetworkInfo = manager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : allNetworkInfo)
            if (networkInfo.isConnected()) {
                isNetworkConnected = true;
                break;
            }
        return isNetworkConnected;
    }
}
