/*
 * Bridges a MINA TCP client to React Native under the name "IMService". connect builds a
 * NioSocketConnector with a codec filter on a background thread and registers this module as both
 * the session handler and the connect-future listener. The connect outcome therefore arrives in
 * operationComplete, which settles the pending connect promise. After that, MINA session callbacks
 * are forwarded to JavaScript as IM_* device events, and send writes strings through the open
 * session. The static isConnected flag, the single pending connectPromise, and the current session
 * and connector are shared by these callbacks; clear tears down the session and connector.
 */
package com.dorriza.modules;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorriza.im.codec.CodeFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class IMModule extends ReactContextBaseJavaModule implements IoHandler, IoFutureListener<IoFuture> {

    private static final String TAG = IMModule.class.getName();

    /**
     * Cached on first use by getDeviceEventEmitter.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter;
    /**
     * Holds at most one unsettled connect request; every path that settles it also sets it to
     * null, so a later callback cannot resolve or reject it a second time.
     */
    private Promise connectPromise;
    private IoSession mIoSession;
    private NioSocketConnector mConnector;
    private String host;
    private int port;
    /**
     * Static, so it is shared across module instances; it is set true on a successful connect or
     * session open and false by clear.
     */
    public static boolean isConnected = false;

    public IMModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "IMService";
    }


    /**
     * A new request first rejects any still-pending one, then tears down the previous session and
     * connector before storing the new promise, so only the latest caller receives the result.
     */
    @ReactMethod
    public void connect(final String host, final int port, final Promise promise) {
        this.host = host;
        this.port = port;
        if (connectPromise != null) {
            connectPromise.reject("msg", "New connect request comed!");
            connectPromise = null;
        }
        clear(mIoSession);
        connectPromise = promise;
        // The connector is built and started off the calling bridge thread; the result is not
        // awaited here but delivered asynchronously through operationComplete.
        new Thread() {
            @Override
            public void run() {
                ProtocolCodecFactory codecFactory = new CodeFactory();
                mConnector = new NioSocketConnector();
                DefaultIoFilterChainBuilder chainBuilder = mConnector.getFilterChain();
                chainBuilder.addLast("codec", new ProtocolCodecFilter(codecFactory));
                // An attempt gives up after 2000 ms, which ends in the failure branch of
                // operationComplete.
                mConnector.setConnectTimeoutMillis(2000);
                mConnector.setHandler(IMModule.this);
                ConnectFuture connectFuture = mConnector.connect(new InetSocketAddress(host, port));
                connectFuture.addListener(IMModule.this);
            }
        }.start();
    }

    @ReactMethod
    public void close(Promise promise) {
        clear(mIoSession);
        promise.resolve(null);
    }


    /**
     * Writes pass through the codec filter, so the string is encoded by CodeFactory; when
     * isConnected is false the promise is rejected and nothing is written.
     */
    @ReactMethod
    public void send(String message, Promise promise) {
        if (isConnected) {
            mIoSession.write(message);
            promise.resolve(null);
        } else {
            promise.reject("msg", "Connection is losed!");
        }
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        promise.resolve(isConnected);
    }

    @Override
    public void operationComplete(IoFuture ioFuture) {
        boolean isActive = mConnector.isActive();
        if (isActive) {
            mIoSession = ioFuture.getSession();
            isConnected = true;
            connectPromise.resolve(true);
            connectPromise = null;
        } else {
            connectPromise.reject("ConnectFailure", "Failed to connect to " + host + ":" + port + ";");
            connectPromise = null;
            clear(null);
        }
    }

    @Override
    public void sessionCreated(IoSession ioSession) throws Exception {
        getDeviceEventEmitter().emit("IM_SESSION_CREATED", null);
    }

    @Override
    public void sessionOpened(IoSession ioSession) throws Exception {
        isConnected = true;
        getDeviceEventEmitter().emit("IM_SESSION_OPENED", null);
    }

    @Override
    public void sessionClosed(final IoSession ioSession) throws Exception {
        Log.d(TAG, "sessionClosed: ");
        // Only clear sets the "clear" attribute, so a non-null value means this close was
        // requested locally and teardown already ran; a close started by the peer or the network
        // has no attribute and triggers clear here.
        final Boolean clear = (Boolean) ioSession.getAttribute("clear");
        new Thread() {//clear 要等待 MINA，不能在 MINA 自己的 I/O 线程里执行
            @Override
            public void run() {
                if (clear == null) clear(ioSession);
                getDeviceEventEmitter().emit("IM_SESSION_CLOSED", null);
            }
        }.start();
    }

    @Override
    public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
        getDeviceEventEmitter().emit("IM_SESSION_IDLE", idleStatus.toString());
    }

    /**
     * Reports the error to JavaScript and, if a connect is still pending, also fails that promise.
     */
    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
        getDeviceEventEmitter().emit("IM_EXCEPTION_CAUGHT", throwable.toString());
        if (connectPromise != null) {
            connectPromise.reject("exceptionCacght", throwable.toString());
            connectPromise = null;
        }
    }

    @Override
    public void messageReceived(IoSession ioSession, Object message) throws Exception {
        getDeviceEventEmitter().emit("IM_MESSAGE_RECEIVED", message.toString());
    }

    @Override
    public void messageSent(IoSession ioSession, Object message) throws Exception {
        //连接创建后，消息发送后触发
    }

    /**
     * When the peer shuts its side, a pending connect is failed and the session is closed once
     * pending writes flush, which then leads to sessionClosed.
     */
    @Override
    public void inputClosed(IoSession ioSession) throws Exception {
        Log.d(TAG, "inputClosed: ");
        getDeviceEventEmitter().emit("IM_INPUT_CLOSED", null);
        if (connectPromise != null) {
            connectPromise.reject("inputClosed", "inputClosed");
            connectPromise = null;
        }
        ioSession.closeOnFlush();
    }

    /**
     * Marks the module disconnected. When a session is given, it tags the session and blocks until
     * its flush-and-close completes, then disposes the connector; passing true to dispose waits
     * for the connector's own shutdown. Passing null only resets the flag and disposes the
     * connector.
     */
    public void clear(final IoSession session) {
        isConnected = false;
        if (session != null) {
            session.setAttribute("clear", true);
            session.closeOnFlush().awaitUninterruptibly();
        }
        if (mConnector != null) {
            mConnector.dispose(true);
            mConnector = null;
        }
    }

    /**
     * Looks up the JavaScript event emitter lazily from the React context and reuses it on later
     * calls.
     */
    public DeviceEventManagerModule.RCTDeviceEventEmitter getDeviceEventEmitter() {
        if (deviceEventEmitter == null) {
            deviceEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
        return deviceEventEmitter;
    }


}
