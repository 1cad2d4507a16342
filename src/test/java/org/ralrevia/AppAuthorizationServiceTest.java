/*
 * Runs AppAuthorizationService with a serialNum extra and an account whose host and port point at
 * a MockWebServer. A shake sensed by the service makes one unlock request. A reply with code 0
 * leads to a 300 ms vibration and notification 0, while code 1 leads to neither, and the test then
 * waits for the sensor listener to go away.
 */
package org.ralrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.dorriza.modules.AccountModule;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** A shake asks the server to unlock the PC session, then the phone vibrates and notifies. */
public class AppAuthorizationServiceTest extends AppTestCase {
    private final MockWebServer server = new MockWebServer();
    private ServiceController<AppAuthorizationService> service;

    @Before
    public void startWithSerialNum() throws Exception {
        // Started first so its host name and port can be stored in the account the service reads.
        server.start();
        ((AccountModule) module("Account")).setAccount(map("yhid", "1", "yhm", "li", "mm", "p", "xm", "Li",
                "host", server.getHostName(), "port", "" + server.getPort()));
        // The accelerometer has to exist before the service starts, or there is no sensor for it
        // to listen to.
        accelerometer();
        Intent intent = new Intent(app, AppAuthorizationService.class).putExtra("serialNum", "SN 1");
        // Runs create, then startCommand with flags 0 and start id 1, which hands over the intent.
        service = Robolectric.buildService(AppAuthorizationService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        server.shutdown();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Queues the reply before shaking so the request finds it, waits up to ten seconds, and
     * demands that one shake produced exactly one request.
     */
    private RecordedRequest shakeAndAnswer(String body) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(body));
        shake();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(1, server.getRequestCount());
        return request;
    }

    @Test
    public void shakeUnlocksThenVibratesAndNotifies() throws Exception {
        RecordedRequest request = shakeAndAnswer("{\"code\":0}");
        // The space in SN 1 is sent as %20, and agree is 1.
        assertEquals("/service?wdApplication=wd&wdService=unlockSessionByApp&serialNum=SN%201&agree=1", request.getPath());
        await(() -> notifications().getNotification(0) != null);
        Notification notification = notifications().getNotification(0);
        assertEquals("解锁提示", shadowOf(notification).getContentTitle());
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void refusedUnlockNeitherVibratesNorNotifies() throws Exception {
        shakeAndAnswer("{\"code\":1}");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Even after a refusal the service stops listening to the sensor; waiting for that also
        // gives it time to act on the reply.
        await(() -> shadowOf(sensors).getListeners().isEmpty());
        assertNull(notifications().getNotification(0));
        // Zero milliseconds means no vibration was requested.
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
