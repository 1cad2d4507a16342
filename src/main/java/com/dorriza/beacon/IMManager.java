/*
 * Keeps one UDP connection to a messaging server through Apache MINA and shares login state and
 * server replies with registered listeners. login() builds a datagram connector with a codec
 * filter and registers this object as both session handler and connect-future listener.
 * operationComplete then keeps the session and writes a login-validation command built from the
 * stored account. messageReceived passes every decoded map to all listeners, then sets the login
 * state from the validation reply or rebuilds the id-to-name map from a user-list reply. reset and
 * onUnconnect drop the connector and session and clear the login flag.
 */
package com.dorriza.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorriza.beacon.data.Command;
import com.dorriza.beacon.filter.json.CodeFactory;
import com.dorriza.data.Account;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMManager implements IoHandler, IoFutureListener<IoFuture> {

    private static final String TAG = "Message Service";
    /**
     * Set by getInstance on its first call; the constructor is public, so other instances can
     * still be created directly.
     */
    public static IMManager instance;
    private IoSession mIoSession;
    private NioDatagramConnector mConnector;
    private String mHost;
    private int mPort;
    /**
     * Filled from the latest user-list reply; getIdNameMap hands out this same map, so callers see
     * later refills.
     */
    private Map<Long, String> mIdNameMap = new HashMap<Long, String>();
    private Context mContext;
    private Account mAccount;
    /**
     * Becomes true only when the server returns an all-digit userID; reset and onUnconnect clear
     * it.
     */
    private boolean mIsLogin;
    /**
     * A copy-on-write list, so listeners can be added or removed while MINA callbacks are
     * iterating over them.
     */
    private List<MessageListener> messageListeners;
    private String mCurrentXshyId;

    public IMManager(Context context) {
        mContext = context;
        mAccount = Account.loadFromLocal(mContext);
        SharedPreferences preferences = mContext
                .getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // -1 and null mean no server has been set; login() does nothing until setHostAndPort
        // supplies both values.
        mPort = preferences.getInt("port", -1);
        mHost = preferences.getString("host", null);
        messageListeners = new CopyOnWriteArrayList<MessageListener>();
    }

    /**
     * The context is only used on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static IMManager getInstance(Context context) {
        if (instance == null) {
            synchronized (IMManager.class) {
                if (instance == null) {
                    instance = new IMManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        Log.d(TAG, "sessionCreated: ");
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        Log.d(TAG, "sessionOpened: ");
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        Log.d(TAG, "sessionClosed: ");
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status)
            throws Exception {
        Log.d(TAG, "sessionIdle: ");
        System.out.println("on idle");
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
            throws Exception {
        Log.e(TAG, "exceptionCaught: ", cause);
        // Errors are only forwarded to listeners; the session is left open here.
        for (MessageListener listener : messageListeners)
            listener.onError(cause);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void messageReceived(IoSession session, Object message)
            throws Exception {
        Log.d(TAG, "messageReceived: ");
        // Relies on the codec filter decoding each datagram into a map of string keys.
        Map<String, Object> msg = (Map<String, Object>) message;
        // Listeners get every message raw before command handling, so they see the login reply
        // before onLogin fires.
        for (MessageListener listener : messageListeners)
            listener.onReceived(message);
        int command = Integer.parseInt(msg.get("command").toString());
        if (command == Command.MSG_COMMAND_LOGIN_VALIDATION) {
            String userId = msg.get("userID").toString();
            // For example, "1024" passes and is saved as yhid 1024, while "-1" or "abc" fails, so
            // the connection is reset and listeners get onLogin(false, -1).
            if (userId.matches("^[0-9]+$")) {
                mIsLogin = true;
                mAccount.setYhid(Long.parseLong(userId));
                mAccount.save();
                for (MessageListener listener : messageListeners)
                    listener.onLogin(true, mAccount.getYhid());
            } else {
                // Resets first so listeners told of the failure already see isLogin() return
                // false.
                reset();
                for (MessageListener listener : messageListeners)
                    listener.onLogin(false, -1);
            }
        }
        if (command == Command.MSG_COMMAND_GET_USER_LIST)
            handleGetUserList(msg);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        Log.d(TAG, "messageSent: ");
        for (MessageListener listener : messageListeners)
            listener.onSent(message);
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        Log.d(TAG, "inputClosed: ");
    }

    /**
     * Closes a connected session at once, disposes the connector and nulls both, so a later
     * sendMessage writes nothing.
     */
    public synchronized void reset() {
        mIsLogin = false;
        if (mIoSession != null) {
            if (mIoSession.isConnected())
                mIoSession.closeNow();
            mIoSession = null;
        }
        if (mConnector != null) {
            if (!mConnector.isDisposed())
                mConnector.dispose();
            mConnector = null;
        }
    }

    @Override
    public void operationComplete(IoFuture future) {
        // On a failed connect the connector is released before listeners receive the connect
        // exception.
        if (!((ConnectFuture) future).isConnected()) {
            // 连接失败：释放连接器，并通知监听者
            onUnconnect();
            for (MessageListener listener : messageListeners)
                listener.onError(((ConnectFuture) future).getException());
            return;
        }
        // Stored before the login write so that sendMessage can use the session straight away.
        mIoSession = future.getSession();
        // login
        Command command = new Command();
        command.setCommand(Command.MSG_COMMAND_LOGIN_VALIDATION);
        command.setUserName(mAccount.getYhm());
        command.setMsgContent(mAccount.getMm());
        // The sign is the user name joined to the current time in milliseconds; for example,
        // "alice" with time 1234 gives "alice1234".
        command.setSign(mAccount.getYhm() + System.currentTimeMillis());
        // The reply arrives in messageReceived as MSG_COMMAND_LOGIN_VALIDATION.
        future.getSession().write(command.getMap());
    }

    public void login() {
        // A repeat login first sends an exit command and drops the old connector.
        if (mIsLogin)
            logout();
        // Without a host and port the call returns quietly and no listener is notified.
        if (mPort != -1 && mHost != null) {
            CodeFactory codeFactory = new CodeFactory();
            mConnector = new NioDatagramConnector();
            DefaultIoFilterChainBuilder filter = mConnector.getFilterChain();
            // The codec filter turns written maps into datagrams and incoming datagrams back into
            // maps.
            filter.addLast("codec", new ProtocolCodecFilter(codeFactory));
            mConnector.setConnectTimeoutMillis(2000L);
            DatagramSessionConfig dcfg = mConnector.getSessionConfig();
            dcfg.setReadBufferSize(8096);
            dcfg.setSendBufferSize(8086);
            // MINA counts idle time in seconds; when the session stays idle this long, sessionIdle
            // runs, and it only logs.
            dcfg.setBothIdleTime(1500);
            mConnector.setHandler(this);
            ConnectFuture cf = mConnector.connect(new InetSocketAddress(mHost,
                    mPort));
            // Connecting is asynchronous; operationComplete runs once it succeeds or fails.
            cf.addListener(this);
        }
    }

    public void login(String userName, String password) {
        login(userName, password, false);
    }

    public void login(String userName, String password, boolean isEnableAutoLogin) {
        // Only the result of Account.encrypt is kept in the account; this class stores no plain
        // password.
        String mm = Account.encrypt(password);
        mAccount.setYhm(userName);
        mAccount.setMm(mm);
        mAccount.setEnableAutoLogin(isEnableAutoLogin);
        // The credentials are set before connecting because operationComplete reads them from the
        // account.
        login();
    }

    public boolean isEnableAutoLogin() {
        return mAccount.isEnableAutoLogin();
    }

    public void autoLogin() {
        // Reuses the credentials of the account loaded from local storage in the constructor.
        login();
    }

    public void setHostAndPort(String host, int port) {
        // New values only take effect on the next login(); an open connection keeps its old
        // address.
        if (host != mHost || port != mPort) {
            mHost = host;
            mPort = port;
            SharedPreferences preferences = mContext
                    .getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("port", mPort);
            editor.putString("host", mHost);
            editor.apply();
        }
    }

    public Map<Long, String> getIdNameMap() {
        return mIdNameMap;
    }

    public void sendMessage(Map<String, Object> message) {
        // Messages are dropped silently when there is no session.
        if (mIoSession != null)
            mIoSession.write(message);
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public void logout() {
        Command command = new Command();
        command.setCommand(Command.MSG_COMMAND_EXIT);
        command.setMsgState(Command.MSG_SEND_STATE_SINGLE);
        mIoSession.write(command.getMap());
        for (MessageListener listener : messageListeners)
            listener.onLogout();
        // Listeners are told of the logout before the connector is released.
        onUnconnect();
    }

    public void close() {
        onUnconnect();
    }

    /**
     * Unlike reset, this disposes the connector without first checking whether it is already
     * disposed.
     */
    public void onUnconnect() {
        if (mConnector != null) {
            mConnector.dispose();
            mConnector = null;
        }
        mIoSession = null;
        mIsLogin = false;
    }

    /**
     * 处理联系人列表
     */
    private void handleGetUserList(Map<String, Object> msg) {
        // The content must be a JSON array of groups, each with a "qzcy" array of members holding
        // "ryid" and "nc"; for example [{"qzcy":[{"ryid":7,"nc":"Ann"}]}] yields {7="Ann"}.
        String msgContent = (String) msg.get("msgContent");
        // Cleared first so members missing from the new reply disappear; a duplicate ryid keeps
        // the last name, and a parse error leaves the entries read before it.
        mIdNameMap.clear();
        try {
            JSONArray array = new JSONArray(msgContent);
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.getJSONObject(i);
                JSONArray cys = group.getJSONArray("qzcy");
                for (int j = 0; j < cys.length(); j++) {
                    JSONObject member = cys.getJSONObject(j);
                    long id = member.getLong("ryid");
                    String mc = member.getString("nc");
                    mIdNameMap.put(id, mc);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, so changes made through it affect who is notified.
     */
    public List<MessageListener> getMessageListeners() {
        return messageListeners;
    }

    public void addMessageListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public boolean removeMessageListener(MessageListener messageListener) {
        return messageListeners.remove(messageListener);
    }

    public void enterXshy(String xshyId) {
        // The id is held until leaveXshy sets it back to null.
        mCurrentXshyId = xshyId;
    }

    public void leaveXshy(String xshyId) {
        mCurrentXshyId = null;
    }

    public String getCurrentXshyId() {
        return mCurrentXshyId;
    }

    /**
     * Callbacks are invoked from the MINA handler and future callbacks shown above, once per
     * registered listener.
     */
    public interface MessageListener {
        void onLogin(boolean isLoginSuccess, long currentId);

        void onError(Throwable cause);

        void onReceived(Object message);

        void onSent(Object message);

        void onLogout();
    }
}
