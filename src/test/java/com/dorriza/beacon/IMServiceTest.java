/*
 * Robolectric tests of IMService against an in-process IMServer over TCP on a free port. Each test
 * seeds accounts for li and wang, resets IMService's static login state and stores li's account
 * with auto-login. It then starts the service and waits on its IM_RECEIVE_MESSAGE broadcasts and
 * on notifications, while an IMModule logged in as wang plays the other user. The cases cover
 * login with a queued system notice, a talk notification, sending through the AIDL binder, the
 * foreground switch, logout and clearing the account. They also cover logging in again after the
 * server goes away, a wrong password and a port with nothing listening.
 */
package com.dorriza.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorriza.data.Account;
import com.dorriza.modules.AccountModule;
import com.dorriza.modules.IMModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import imserver.IMServer;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrevia.AppTestCase;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** IMService against the IM server replacement over TCP; IMModule plays the other user. */
public class IMServiceTest extends AppTestCase {
    /**
     * Sessions the server has seen close, recorded from MINA's I/O threads while the test thread
     * polls; hence the copy-on-write list.
     */
    private final List<IoSession> closed = new CopyOnWriteArrayList<>();
    /**
     * Records each session only after the server has handled its closing; wrongPasswordFailsLogin
     * waits for exactly one such session.
     */
    private final IMServer server = new IMServer() {
        @Override
        public void sessionClosed(IoSession session) {
            super.sessionClosed(session);
            closed.add(session);
        }
    };
    private int port;
    private ServiceController<IMService> service;

    @Before
    public void startServer() throws Exception {
        server.addAccount(1, "li", "Li Lei", "pw1");
        server.addAccount(2, "wang", "Wang", "pw2");
        // Port 0 binds a free port; startTcp returns it, and storeAccount and otherUser connect to
        // it.
        port = server.startTcp(0);
        // a new app process: IMService keeps its login state in a static field
        Field state = IMService.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, IMService.STATE_NONE);
    }

    @After
    public void stopServer() {
        if (service != null) {
            // service stays null when a test fails before building the service.
            service.get().close();
            service.destroy();
        }
        ((IMModule) module("IMService")).close(new Promise());
        server.stop();
    }

    private void storeAccount(String password) {
        // The password is stored as Account.encrypt gives it, so storeAccount("wrong") makes the
        // service's automatic login fail. host and port point at this test's server.
        WritableMap account = map("yhid", "1", "yhm", "li", "mm", Account.encrypt(password),
                "xm", "Li Lei", "host", "127.0.0.1", "port", "" + port);
        account.putBoolean("enableAutoLogin", true);
        ((AccountModule) module("Account")).setAccount(account);
    }

    /**
     * Polls the recorded broadcasts until one with action IM_RECEIVE_MESSAGE matches. It walks a
     * copy each time and hands the hit out through a one-element array. Broadcasts stay recorded
     * between steps, so an earlier match can satisfy a later wait unless the list is cleared
     * first.
     */
    private Intent awaitBroadcast(Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (IMService.IM_RECEIVE_MESSAGE.equals(intent.getAction()) && match.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private Intent awaitBroadcastOfType(int type) {
        // A broadcast without a "type" extra reads as -1.
        return awaitBroadcast(intent -> intent.getIntExtra("type", -1) == type);
    }

    /**
     * Waits until a notification with this id has been posted and returns it; the queued system
     * message's id 77 becomes its notification id.
     */
    private Notification awaitNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    private IMModule otherUser() {
        IMModule other = module("IMService");
        Promise connected = new Promise();
        // Connects a second client and logs it in as wang (command 8). It then waits for the first
        // IM_MESSAGE_RECEIVED event, the reply to that login, before wang sends anything.
        other.connect("127.0.0.1", port, connected);
        assertEquals(true, settled(connected).getValue());
        other.send("{\"command\":8,\"userName\":\"wang\",\"msgContent\":\"" + Account.encrypt("pw2") + "\"}", new Promise());
        await(() -> events(context, "IM_MESSAGE_RECEIVED").size() == 1);
        return other;
    }

    @Test
    public void connectivityStartsItAndItLogsInNotifiesAndServesItsBinder() throws Exception {
        storeAccount("pw1");
        // Queued before the service starts, so the server delivers it once li logs in and it
        // appears as notification 77.
        server.queueSystemMessage(1, 77, "Notice", "Meeting at ten", new Date());
        // The connectivity broadcast is what starts IMService. Robolectric only records the start,
        // so the test builds the service from the recorded intent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(IMService.class, start).create().startCommand(0, 1);

        // 1 is li's id as seeded in startServer.
        assertEquals(1, awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_LOGIN_SUCCESS).getLongExtra("yhid", -1));
        assertEquals("Notice", shadowOf(awaitNotification(77)).getContentTitle());

        IMModule other = otherUser();
        // A talk (command 4) from wang to li. The notification shows only the text inside Run,
        // "hello".
        other.send("{\"command\":4,\"destID\":\"1\",\"type\":1,\"msgContent\":\"<Paragraph><Run>hello</Run></Paragraph>\"}",
                new Promise());
        Notification talk = awaitNotification(1);
        assertEquals("Wang", shadowOf(talk).getContentTitle());
        assertEquals("hello", shadowOf(talk).getContentText());

        IIMInterface binder = IIMInterface.Stub.asInterface(service.get().onBind(start));
        // Sent through the binder from li to wang (destID 2) and seen arriving on wang's IMModule.
        binder.sendMsg("{\"command\":4,\"destID\":\"2\",\"type\":1,\"msgContent\":\"hi wang\"}");
        await(() -> events(context, "IM_MESSAGE_RECEIVED").toString().contains("hi wang"));

        // Switching to foreground makes the earlier "hello" talk come back as a COMMON broadcast
        // that also carries an id extra.
        binder.setEnterForeground(true);
        awaitBroadcast(intent -> intent.getIntExtra("type", -1) == IMService.IM_RECEIVE_MESSAGE_COMMON
                && intent.getStringExtra("data").contains("hello") && intent.hasExtra("id"));

        binder.logout();
        awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_OFFLINE);
        // The server logs each received map; "command=2" marks li's logout reaching it.
        await(() -> server.getReceived().toString().contains("command=2"));
        binder.clearAccount();
        assertNull(Account.loadFromLocal(app).getHost());
    }

    @Test
    public void serverGoingAwayLogsOutAndTheBinderLogsInAgain() throws Exception {
        storeAccount("pw1");
        service = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
        awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_LOGIN_SUCCESS);
        IIMInterface binder = IIMInterface.Stub.asInterface(service.get().onBind(new Intent()));

        // Stopping the server drops the connection; the service must broadcast OFFLINE, report not
        // logged in and not be reconnecting on its own.
        server.stop();
        awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_OFFLINE);
        await(() -> !service.get().isLogin());
        assertTrue(!binder.isConnecting());

        IMServer again = new IMServer();
        again.addAccount(1, "li", "Li Lei", "pw1");
        binder.setHostAndPort("127.0.0.1", again.startTcp(0));
        // Cleared so the wait below can't match the first login's success broadcast.
        shadowOf(app).clearBroadcastIntents();
        binder.login("li", "pw1", false);
        awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_LOGIN_SUCCESS);
        assertTrue(service.get().isLogin());
        // again isn't stopped by stopServer, so this test closes the service and stops again
        // itself.
        service.get().close();
        again.stop();
    }

    @Test
    public void wrongPasswordFailsLogin() {
        storeAccount("wrong");
        service = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
        awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_LOGIN_FAILED);
        // No success broadcast at all may follow the failed login.
        assertTrue(new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .noneMatch(intent -> intent.getIntExtra("type", -1) == IMService.IM_RECEIVE_MESSAGE_LOGIN_SUCCESS));
        // The server must see exactly the one session close.
        await(() -> closed.size() == 1);
    }

    @Test
    public void unreachableServerBroadcastsOffline() throws Exception {
        // Binding and closing a ServerSocket yields a port with nothing listening, so the connect
        // is refused.
        ServerSocket gone = new ServerSocket(0);
        port = gone.getLocalPort();
        gone.close();
        storeAccount("pw1");
        service = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
        awaitBroadcastOfType(IMService.IM_RECEIVE_MESSAGE_OFFLINE);
        assertFalse(service.get().isLogin());
    }
}
