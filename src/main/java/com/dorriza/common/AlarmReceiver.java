package com.dorriza.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "notification_sender" broadcast that an alarm of AlarmModule fires, and posts it.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an id extra posts under id 0. Missing texts arrive as null.
        NotificationUtils.sendNotification(context, intent.getIntExtra("id", 0), intent.getStringExtra("title"),
                intent.getStringExtra("text"), intent.getStringExtra("ticker"), null, null);
    }
}
