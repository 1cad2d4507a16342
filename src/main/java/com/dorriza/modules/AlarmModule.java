/*
 * Schedules and cancels one-shot wake-up alarms for JavaScript under the module name "Alarm". Both
 * methods build the same broadcast Intent with the action "notification_sender", carrying the
 * alarm's id, title and period text as extras. Both also use the id as the PendingIntent request
 * code, so remove matches the alarm that set registered with the same id.
 */
package com.dorriza.modules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class AlarmModule extends ReactContextBaseJavaModule {

    private AlarmManager mAlarmManager;

    public AlarmModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mAlarmManager = (AlarmManager)reactContext.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public String getName() {
        return "Alarm";
    }

    @ReactMethod
    public void set(ReadableMap alarmInfo) {
        Intent intent = new Intent("notification_sender");
        // The id comes over the bridge as a double and is cut to an int; it also serves as the
        // request code that keys the PendingIntent.
        int id = (int)alarmInfo.getDouble("id");

        intent.putExtra("id", id);
        intent.putExtra("title", alarmInfo.getString("title"));
        intent.putExtra("text", alarmInfo.getString("periodString"));
        // The ticker joins period and title, so "Mon 9:00" and "Meeting" give "Mon 9:00:Meeting".
        intent.putExtra("ticker", alarmInfo.getString("periodString") + ":" + alarmInfo.getString("title"));

        // fireTime is in wall-clock milliseconds, as RTC_WAKEUP expects, and the device wakes to
        // deliver the broadcast.
        long fireTime = (long)alarmInfo.getDouble("fireTime");

        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with the same id,
        // so setting an id again reschedules that alarm with the new text.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getReactApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
    }

    @ReactMethod
    public void remove(ReadableMap alarmInfo) {
        Intent intent = new Intent("notification_sender");
        int id = (int)alarmInfo.getDouble("id");

        intent.putExtra("id", id);
        intent.putExtra("title", alarmInfo.getString("title"));
        intent.putExtra("text", alarmInfo.getString("periodString"));
        intent.putExtra("ticker", alarmInfo.getString("periodString") + ":" + alarmInfo.getString("title"));

        // cancel matches on the action and the request code, not on the extras, so only the id has
        // to agree with the earlier set call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getReactApplicationContext(), id, intent, 0);

        mAlarmManager.cancel(pendingIntent);
    }
}
