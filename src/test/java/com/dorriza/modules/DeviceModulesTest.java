/*
 * Drives the stateful and device-facing native modules the way JS would. Each module is fetched by
 * its JS name from the activity that AppTestCase launches, and results are read from Promise
 * values or from Robolectric shadows of the alarm, notification and download managers and of the
 * app's broadcast and activity queues. Several tests call one module repeatedly to show that state
 * carries between calls, such as a badge count, a stored client id or a queue of notify data.
 * Effects that arrive later, like a notification after a fired alarm or the installer after a
 * finished download, are polled with await, which also runs the main looper.
 */
package com.dorriza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

import org.junit.Test;
import org.ralrevia.AppTestCase;
import org.ralrevia.MainActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Modules that keep state or drive a device. */
public class DeviceModulesTest extends AppTestCase {

    /**
     * Looks the shadow up on every call, so it can sit inside await conditions that keep
     * re-checking posted notifications.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void accountRoundTrip() {
        AccountModule account = module("Account");
        WritableMap info = map("yhid", "42", "yhm", "li", "mm", "secret", "xm", "Li Lei", "host", "localhost",
                "port", "9000", "otherStr", "extra");
        // Set apart because map only stores strings; the module must keep this flag as a real
        // boolean.
        info.putBoolean("enableAutoLogin", true);
        account.setAccount(info);

        Promise promise = new Promise();
        account.getAccount(promise);
        ReadableMap stored = (ReadableMap) promise.getValue();
        // Every string field, including the password under mm and the extra otherStr, must come
        // back unchanged.
        for (String key : new String[]{"yhid", "yhm", "mm", "xm", "host", "port", "otherStr"}) {
            assertEquals(info.getString(key), stored.getString(key));
        }
        assertTrue(stored.getBoolean("enableAutoLogin"));
    }

    @Test
    public void alarmFiresNotificationAndRemoveCancels() {
        AlarmModule alarm = module("Alarm");
        WritableMap info = map("title", "Meeting", "periodString", "10:00");
        // Id and fire time go in as doubles, the way JS numbers arrive; the alarm id 7 is also the
        // notification id checked below.
        info.putDouble("id", 7);
        // One minute ahead, so the alarm is scheduled in the future and only fires when the shadow
        // is told to.
        info.putDouble("fireTime", System.currentTimeMillis() + 60_000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        alarm.set(info);
        // Fires the pending alarm at once instead of waiting the minute; the notification shows up
        // later, hence the await.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await(() -> notifications().getNotification(7) != null);
        Notification notification = notifications().getNotification(7);
        assertEquals("Meeting", shadowOf(notification).getContentTitle());
        assertEquals("10:00", shadowOf(notification).getContentText());

        // Reusing id 7 with new text must update notification 7 in place once the alarm fires
        // again.
        info.putString("title", "Review moved");
        info.putString("periodString", "16:00");
        alarm.set(info);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await(() -> "Review moved".equals(shadowOf(notifications().getNotification(7)).getContentTitle()));
        assertEquals("16:00", shadowOf(notifications().getNotification(7)).getContentText());

        // Removal is keyed by the same map; afterwards no alarm may remain scheduled.
        alarm.remove(info);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void badgeKeepsCountNotBelowZeroAndAnnouncesIt() {
        BadgeModule badge = module("Badge");
        badge.setCount(3);
        badge.add(2);
        // Setting 3 and then adding 2 gives 5, read from the newest broadcast.
        assertEquals(5, lastBadgeCount());
        // 5 minus 9 would be -4; the count is held at 0 instead.
        badge.sub(9);
        Intent last = lastBadgeIntent();
        assertEquals(0, last.getIntExtra("badge_count", -1));
        // Each broadcast also names the app package and MainActivity as the launcher class.
        assertEquals(app.getPackageName(), last.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), last.getStringExtra("badge_count_class_name"));
        badge.add(1);
        // Adding 1 gives 1, which proves the stored count was 0 rather than -4.
        assertEquals(1, lastBadgeCount());
    }

    /**
     * Newest broadcast sent by the app; fails with an index error if none was sent.
     */
    private Intent lastBadgeIntent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private int lastBadgeCount() {
        // The -1 default stands out if the badge_count extra is missing.
        return lastBadgeIntent().getIntExtra("badge_count", -1);
    }

    @Test
    public void getuiClientIdNotifyDataAndCancel() {
        GetuiModule getui = module("Getui");
        Promise first = new Promise();
        Promise second = new Promise();
        getui.getClientID(first);
        getui.getClientID(second);
        assertFalse(((String) first.getValue()).isEmpty());
        // Two calls must resolve the same non-empty id.
        assertEquals(first.getValue(), second.getValue());

        ReadableMap older = map("id", "1");
        ReadableMap newer = map("id", "2");
        // Static, so the queue outlives any one module instance; popping returns the newest entry
        // first.
        GetuiModule.pushNotifyData(older);
        GetuiModule.pushNotifyData(newer);
        Promise popped = new Promise();
        getui.popNotifyData(popped);
        assertEquals(newer, popped.getValue());
        // clear empties the queue, so the next pop resolves null.
        getui.clear();
        Promise empty = new Promise();
        getui.popNotifyData(empty);
        assertNull(empty.getValue());

        // Posts notification 11 directly, then checks that the module cancels it by id.
        com.dorriza.common.NotificationUtils.sendNotification(app, 11, "t", "c", "k", null, null);
        getui.cancelNotification(11);
        assertNull(notifications().getNotification(11));
    }

    @Test
    public void deviceIdIsStableWithoutDashesAndModelIsTheBuilds() {
        OtherModule other = module("Other");
        Promise first = new Promise();
        Promise second = new Promise();
        other.getDeviceID(first);
        other.getDeviceID(second);
        // Exactly 32 lowercase hex digits with no dashes, and the same on both calls.
        assertTrue(((String) first.getValue()).matches("[0-9a-f]{32}"));
        assertEquals(first.getValue(), second.getValue());
        Promise model = new Promise();
        other.getDeviceModel(model);
        assertEquals(Build.MODEL, model.getValue());
    }

    @Test
    public void installEnqueuesDownloadAndOpensInstallerForTheLatestWhenComplete() {
        PackageManagerModule packages = module("PackageManager");
        // Queues one DownloadManager request for the APK URL, saved under the given file name.
        packages.install("http://localhost/ralrevia-2.1.apk", "ralrevia-2.1.apk");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The completion broadcast carries no download id; the module still opens the installer
        // for the most recent install.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a view intent of the package-archive type for the saved file under
        // the Download folder.
        assertTrue(install.getData().getPath().endsWith("/Download/ralrevia-2.1.apk"));

        // A second install followed by completion must open the 2.2 file, not the earlier 2.1 one.
        packages.install("http://localhost/ralrevia-2.2.apk", "ralrevia-2.2.apk");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("/Download/ralrevia-2.2.apk"));
    }

    @Test
    public void recordSoundStartsAndStopsAndRejectsStopWithoutRecording() {
        // Both recorder modules share the same contract, so one loop checks each in turn.
        for (String name : new String[]{"RecordSound", "ReactNativeRecordSound"}) {
            Object recorder = module(name);
            // A separate file per module, under voice in the files dir.
            String file = app.getFilesDir() + "/voice/" + name + ".m4a";
            Promise start = new Promise();
            Promise stop = new Promise();
            Promise stopAgain = new Promise();
            // The two modules have no shared type here, so each gets its own cast.
            if (recorder instanceof RecordSoundModule) {
                ((RecordSoundModule) recorder).startRecord(file, start);
                ((RecordSoundModule) recorder).stopRecord(stop);
                ((RecordSoundModule) recorder).stopRecord(stopAgain);
            } else {
                ((ReactNativeRecordSound) recorder).startRecord(file, start);
                ((ReactNativeRecordSound) recorder).stopRecord(stop);
                ((ReactNativeRecordSound) recorder).stopRecord(stopAgain);
            }
            assertEquals("success", start.getValue());
            assertEquals("success", stop.getValue());
            // A second stop with no recording running must reject.
            assertTrue(stopAgain.isRejected());
        }
    }
}
