/*
 * Robolectric tests of the UDP clients, IMManager and MessageService, against an in-process
 * IMServer. Setup starts the server on a free UDP port, points a fresh IMManager at it and records
 * that manager's listener callbacks as strings. Tests then wait on those strings or on the maps
 * the server logged. The cases cover IMManager's login, talk and logout, and a wrong password.
 * They also cover connect errors reaching IMManager's listener and MessageService's handler, and
 * MessageService's login, heartbeat, user list and the notification for wang's talk, titled with
 * his name.
 */
package com.dorriza.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorriza.beacon.data.Command;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import imserver.IMServer;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrevia.AppTestCase;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** MessageService and IMManager over UDP against the IM server replacement. */
public class UdpClientsTest extends AppTestCase {
    private final IMServer server = new IMServer();
    /**
     * Filled from MINA threads while the test thread polls, hence the copy-on-write list; entries
     * read like "login true 2" or "logout".
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private int port;
    private IMManager manager;

    @Before
    public void startServer() throws Exception {
        server.addAccount(1, "li", "Li Lei", "pw1");
        server.addAccount(2, "wang", "Wang", "pw2");
        port = server.startUdp(0);
        manager = new IMManager(app);
        manager.setHostAndPort("127.0.0.1", port);
        manager.addMessageListener(new IMManager.MessageListener() {
            @Override
            public void onLogin(boolean isLoginSuccess, long currentId) {
                // A failed login is reported with -1 as the id, giving "login false -1".
                calls.add("login " + isLoginSuccess + " " + currentId);
            }

            @Override
            public void onError(Throwable cause) {
                calls.add("error " + cause);
            }

            @Override
            public void onReceived(Object message) {
            }

            @Override
            public void onSent(Object message) {
            }

            @Override
            public void onLogout() {
                calls.add("logout");
            }
        });
    }

    @After
    public void stopServer() {
        manager.close();
        server.stop();
    }

    private boolean serverReceived(int command, String userName) {
        for (Map<String, Object> msg : server.getReceived()) {
            // command is boxed to Integer, so a map matches only if the server stored its command
            // as an Integer. A null userName matches any user.
            if (msg.get("command").equals(command) && (userName == null || userName.equals(msg.get("userName")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a text talk whose content is wrapped in Paragraph/Run; the notification later shows
     * only the inner text.
     */
    private static Map<String, Object> talk(String destID, String text) {
        Command command = new Command();
        command.setCommand(Command.MSG_COMMAND_TALK);
        command.setType(Command.MSG_TYPE_TEXT);
        command.setDestID(destID);
        command.setMsgContent("<Paragraph><Run>" + text + "</Run></Paragraph>");
        return command.getMap();
    }

    @Test
    public void imManagerLogsInSendsAndLogsOut() {
        manager.login("wang", "pw2");
        await(() -> calls.contains("login true 2"));
        manager.sendMessage(talk("1", "hello"));
        await(() -> serverReceived(Command.MSG_COMMAND_TALK, null));
        manager.logout();
        // Checked without waiting, so onLogout must already have been called when logout returns.
        assertTrue(calls.contains("logout"));
        await(() -> serverReceived(Command.MSG_COMMAND_EXIT, null));
        assertFalse(manager.isLogin());
    }

    @Test
    public void imManagerWrongPasswordFailsLogin() {
        manager.login("wang", "wrong");
        await(() -> calls.contains("login false -1"));
        assertFalse(manager.isLogin());
    }

    @Test
    public void failedConnectsReachTheListenerAndTheHandler() {
        // Port 0 can't be reached, so login ends in a SocketException handed to onError.
        manager.setHostAndPort("127.0.0.1", 0);
        manager.login("wang", "pw2");
        await(() -> calls.toString().contains("error java.net.SocketException"));

        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        List<Throwable> caught = new CopyOnWriteArrayList<>();
        // Replaces the service's handler so that the connect failure from port 0 lands in caught.
        service.setIoHandle(new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                caught.add(cause);
            }
        });
        service.setHostAndPort("127.0.0.1", 0);
        service.login("li", "pw1");
        await(() -> !caught.isEmpty());
        assertFalse(service.isLogin());
    }

    @Test
    public void messageServiceLogsInKeepsHeartbeatAndNotifiesTalkWithNickname() {
        ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class).create();
        // onBind returns a MessageBinder, whose getService hands back the service instance.
        MessageService service = ((MessageService.MessageBinder) controller.get().onBind(new Intent())).getService();
        service.setHostAndPort("127.0.0.1", port);
        service.login("li", "pw1");
        await(service::isLogin);

        service.sendHeartbeat();
        // 1.5 s after a heartbeat the service must still count as logged in.
        sleep(1500);
        assertTrue(service.isLogin());

        Command userList = new Command();
        userList.setCommand(Command.MSG_COMMAND_GET_USER_LIST);
        service.sendMessage(userList.getMap());
        await(() -> serverReceived(Command.MSG_COMMAND_GET_USER_LIST, null));
        sleep(300);
        manager.login("wang", "pw2");
        await(() -> calls.contains("login true 2"));
        manager.sendMessage(talk("1", "hello li"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The first posted notification must be wang's talk: titled with his name "Wang", not the
        // user name "wang", and showing only the Run text.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Wang", shadowOf(notification).getContentTitle());
        assertEquals("hello li", shadowOf(notification).getContentText());
        service.close();
        controller.destroy();
    }

    @Test
    public void messageServiceWrongPasswordStaysLoggedOut() {
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        service.setHostAndPort("127.0.0.1", port);
        service.login("li", "wrong");
        // Waits until the server has logged li's login attempt, then gives the reply 500 ms to
        // arrive before asserting it didn't log the service in.
        await(() -> serverReceived(Command.MSG_COMMAND_LOGIN_VALIDATION, "li"));
        sleep(500);
        assertFalse(service.isLogin());
        service.close();
    }
}
