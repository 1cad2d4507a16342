/*
 * Runs IMModule over real TCP against an in-process IMServer bound to a free port, and checks
 * connect, send, close and the events the module emits to JS. Replies from the server arrive as
 * IM_MESSAGE_RECEIVED events. A close from the server side shows up as input-closed and
 * session-closed events, after which connect must work again.
 */
package com.dorriza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorriza.data.Account;
import com.facebook.react.bridge.Promise;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import imserver.IMServer;

import org.junit.Test;
import org.ralrevia.AppTestCase;

/** The IMService JS module over TCP against the IM server replacement. */
public class IMModuleTest extends AppTestCase {

    /**
     * Reads the module's connection flag, which isConnected resolves at once.
     */
    private boolean connected(IMModule im) {
        Promise promise = new Promise();
        im.isConnected(promise);
        return (Boolean) promise.getValue();
    }

    @Test
    public void connectSendReceiveAndClose() throws Exception {
        IMServer server = new IMServer();
        // Account with user id 3, which the reply must echo.
        server.addAccount(3, "zhao", "Zhao", "pw3");
        // Port 0 lets the server pick a free port and return it.
        int port = server.startTcp(0);
        IMModule im = module("IMService");

        Promise connect = new Promise();
        im.connect("127.0.0.1", port, connect);
        assertEquals(true, settled(connect).getValue());
        assertTrue(connected(im));

        Promise send = new Promise();
        // Command 8 carries the user name and the encrypted password as content; send settles at
        // once without rejection, while the reply comes back later as an event.
        im.send("{\"command\":8,\"userName\":\"zhao\",\"msgContent\":\"" + Account.encrypt("pw3") + "\"}", send);
        assertTrue(send.isSettled() && !send.isRejected());
        await(() -> !events(context, "IM_MESSAGE_RECEIVED").isEmpty());
        // The server parsed the message and saw the user name.
        assertEquals("zhao", server.getReceived().get(0).get("userName"));
        String reply = (String) events(context, "IM_MESSAGE_RECEIVED").get(0);
        assertTrue(reply, reply.contains("\"userID\":\"3\"") && reply.contains("\"command\":8"));

        im.close(new Promise());
        assertTrue(!connected(im));
        server.stop();
    }

    @Test
    public void serverClosingTheConnectionClosesTheSessionAndConnectWorksAgain() throws Exception {
        IMServer server = new IMServer();
        IMModule im = module("IMService");
        Promise connect = new Promise();
        im.connect("127.0.0.1", server.startTcp(0), connect);
        assertEquals(true, settled(connect).getValue());

        // Stopping the server closes the socket from the far side.
        server.stop();
        await(() -> !events(context, "IM_SESSION_CLOSED").isEmpty());
        List<String> names = new ArrayList<>();
        context.getEmittedEvents().forEach(event -> names.add(event.getKey()));
        // The complete event list, in order, so any extra or missing lifecycle event fails.
        assertEquals(Arrays.asList("IM_SESSION_CREATED", "IM_SESSION_OPENED", "IM_INPUT_CLOSED", "IM_SESSION_CLOSED"), names);
        assertTrue(!connected(im));

        IMServer again = new IMServer();
        Promise reconnect = new Promise();
        im.connect("127.0.0.1", again.startTcp(0), reconnect);
        assertEquals(true, settled(reconnect).getValue());
        im.close(new Promise());
        again.stop();
    }

    @Test
    public void connectToPortNobodyListensOnRejects() throws Exception {
        // Binding port 0 and closing again yields a port that nothing listens on.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Promise connect = new Promise();
        ((IMModule) module("IMService")).connect("127.0.0.1", port, connect);
        assertTrue(settled(connect).isRejected());
    }
}
