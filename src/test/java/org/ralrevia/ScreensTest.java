/*
 * Covers behaviour that spans activities. Events sent through EventModule reach every open React
 * screen, and the Shake module reports shakes only while listening. SwitchModule opens
 * RNContainerActivity with params and closes it, a tapped notification hands its data to
 * GetuiModule, and a boot broadcast gets logged. Extra screens are built with their own
 * ActivityController and destroyed within the test.
 */
package org.ralrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorriza.common.NotificationUtils;
import com.dorriza.modules.EventModule;
import com.dorriza.modules.GetuiModule;
import com.dorriza.modules.ShakeModule;
import com.dorriza.modules.SwitchModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Events across screens, shake, switching screens, notification taps. */
public class ScreensTest extends AppTestCase {

    @Test
    public void eventReachesEveryOpenScreenUntilItCloses() {
        // A second React screen with its own context, open alongside MainActivity.
        ActivityController<RNContainerActivity> second = Robolectric.buildActivity(RNContainerActivity.class).setup();
        ReactContext secondContext = second.get().getReactContext();
        EventModule event = module("Event");

        event.sendEvent("refresh", map("page", "home"));
        assertEquals("home", ((ReadableMap) events(context, "refresh").get(0)).getString("page"));
        // The event sent once from the main screen's module also reached the second screen.
        assertEquals(1, events(secondContext, "refresh").size());

        second.destroy();
        // Once the second screen is destroyed, only the main screen gets new events.
        event.sendEvent("again", map());
        assertEquals(1, events(context, "again").size());
        assertEquals(0, events(secondContext, "again").size());
    }

    @Test
    public void shakeWhileListeningSendsShakeEnd() {
        // Adds the accelerometer before listening starts, so the module has a sensor to register
        // on.
        accelerometer();
        ShakeModule shake = module("Shake");
        shake.startListen();
        shake();
        // One shake gives exactly one shake-end event.
        assertEquals(1, events(context, ShakeModule.EVENT_NAME).size());

        shake.stopListen();
        // After stopListen, a shake emits nothing more.
        shake();
        assertEquals(1, events(context, ShakeModule.EVENT_NAME).size());
    }

    @Test
    public void goToOpensContainerThatGetsItsParamsAndGoesBack() {
        Promise none = new Promise();
        // MainActivity was started without params, so getParams settles with null.
        this.<SwitchModule>module("Switch").getParams(none);
        assertTrue(none.isSettled());
        assertNull(none.getValue());

        this.<SwitchModule>module("Switch").goTo(map("page", "detail"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RNContainerActivity.class.getName(), started.getComponent().getClassName());

        // Built from the started intent, so the params passed to goTo travel with it.
        ActivityController<RNContainerActivity> screen = Robolectric.buildActivity(RNContainerActivity.class, started).setup();
        SwitchModule screenSwitch = (SwitchModule) screen.get().getReactContext().getNativeModule("Switch");
        Promise params = new Promise();
        screenSwitch.getParams(params);
        assertEquals("detail", ((ReadableMap) params.getValue()).getString("page"));

        screenSwitch.goBack();
        // goBack finishes the container screen.
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void notificationTapOpensAppWithItsDataForGetui() {
        // The last argument is the data string that a tap must carry.
        NotificationUtils.sendNotification(app, 5, "title", "content", "ticker", null, "{\"notifyType\":103}");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens MainActivity.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Launching from the tap intent lets the new activity's Getui module pick up the data.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        GetuiModule getui = (GetuiModule) opened.get().getReactContext().getNativeModule("Getui");
        Promise data = new Promise();
        getui.getUndisposedNotification(data);
        assertEquals("{\"notifyType\":103}", data.getValue());
        Promise again = new Promise();
        getui.getUndisposedNotification(again);
        // The data is handed out once; a second call resolves null.
        assertNull(again.getValue());
        opened.destroy();
    }

    @Test
    public void bootCompletedIsLogged() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Passes once anything is logged under tag NNDX after the boot broadcast.
        await(() -> !ShadowLog.getLogsForTag("NNDX").isEmpty());
    }
}
