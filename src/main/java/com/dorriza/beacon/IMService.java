/*
 * Keeps one MINA TCP connection to a message server for the stored account and relays everything
 * it receives as package-only broadcasts, to registered listeners and as status-bar notifications.
 * A login call builds a connector on a new thread. operationComplete then sends the login
 * validation command, and messageReceived handles the reply and starts a timer that polls for
 * system messages. The static state, the session, the connector and the mIsLogin and connecting
 * flags are shared by every path, and onUnconnect resets them. Other components reach the service
 * through the IIMInterface stub returned by onBind.
 */
package com.dorriza.beacon;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dorriza.beacon.data.Command;
import com.dorriza.beacon.filter.json.CommandProtocolDecoder;
import com.dorriza.beacon.storage.IMStorage;
import com.dorriza.common.NotificationType;
import com.dorriza.common.NotificationUtils;
import com.dorriza.data.Account;
import com.dorriza.im.codec.CodeFactory;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service implements IoHandler,IoFutureListener<IoFuture> {
    /** 普通消息 */
    public static final int IM_RECEIVE_MESSAGE_COMMON = 0;
    /** 登录成功 */
    public static final int IM_RECEIVE_MESSAGE_LOGIN_SUCCESS = 1;
    /** 登录失败 */
    public static final int IM_RECEIVE_MESSAGE_LOGIN_FAILED = 2;
    /** 下线 */
    public static final int IM_RECEIVE_MESSAGE_OFFLINE = 3;
    public static final int IM_EXCEPTION_CAUGHT = 4;
    private static final String TAG = "Message Service";
    /**
     * Filled in onCreate from the application context, so it stays null until the service has been
     * created once.
     */
    public static String packageName = null;
    public static String IM_SEND_MESSAGE = "org.nndx.sendMessage";
    /**
     * Action of every intent sent by the private sendBroadcast helper.
     */
    public static String IM_RECEIVE_MESSAGE = "org.nndx.receiveMessage";
    /**
     * Static, so it outlives a single service instance; it takes the STATE_ values below, and
     * onStartCommand auto-logs in only while it is STATE_NONE.
     */
    private static int state = 0;
    public static final int STATE_NONE = 0;
    public static final int STATE_LOGINING = 1;
    public static final int STATE_LOGINED = 2;
    public static final int STATE_LOGIN_ERROR = 3;
    public static final int STATE_LOGOUTING = 4;
    public static final int STATE_LOGOUTED = 5;
    /**
     * Both are non-null only between a connect attempt and onUnconnect; sendMessage silently drops
     * writes while mIoSession is null.
     */
    private NioSocketConnector mConnector;
    private IoSession mIoSession;
    private String mCurrentXshyId;
    private Account mAccount;
    /**
     * Copy-on-write so messageReceived can iterate on a MINA thread while listeners are added or
     * removed from other threads.
     */
    private List<IMManager.MessageListener> messageListeners;
    private boolean mIsLogin;
    /**
     * Rebuilt from scratch by each user-list reply in handleGetUserList.
     */
    private Map<Long, String> mIdNameMap = new HashMap<>();
    /**
     * Set true only when the server accepts the login, and false on rejection or in onUnconnect;
     * it is exposed as isConnecting through the binder.
     */
    private boolean connecting;//是否正在连接
    private IMStorage imStorage;//消息持久存储
    private TimerTask mTimerTask;
    /**
     * SimpleDateFormat is not thread-safe; the two methods using it, handleSysMsg and
     * reqNewSysMsg, are synchronized on the service, so access is serialized.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Single timer thread that runs the system-message polling task; cancelled for good in
     * onDestroy.
     */
    Timer timer = new Timer();

    /**
     * Toggled through the binder; when false, GET_MSG replies are still broadcast and stored but
     * raise no notification.
     */
    private boolean enableSysMsg = true; //允许消息通知

    @Override
    public void onCreate() {
        super.onCreate();
        packageName=getApplicationContext().getPackageName();
        // Host, port, credentials and the auto-login flag all live in this Account, and login()
        // reads them from it.
        mAccount = Account.loadFromLocal(getApplicationContext());
        messageListeners = new CopyOnWriteArrayList<>();
        imStorage = new IMStorage(getApplicationContext(),"im",null,1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restricting this to STATE_NONE keeps repeated startService calls from reconnecting while
        // a login is in progress or already done.
        if (state == STATE_NONE && isEnableAutoLogin()) {
            autoLogin();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //释放连接和定时器，再次启动时重新自动登录
        onUnconnect();
        timer.cancel();
        // state is static, so it must be reset here for the next service instance to auto-login.
        state = STATE_NONE;
        super.onDestroy();
    }

    /**
     * While false, incoming messages are kept in imStorage and talk messages raise notifications;
     * switching it to true replays the stored messages.
     */
    private boolean isEnterForeground = false;//进入前台
    /**
     * 为会话消息发送通知栏通知
     * @param msg 会话消息
     */
    public void handleTalkMsg(Map<String,Object> msg){
        String data = (String)msg.get("msgContent");
        // The type key must be present, because it is parsed before the empty-content check.
        int type = Integer.parseInt(msg.get("type").toString());
        if(data == null||data.length()==0){
            return;
        }
        String textContent = NotificationUtils.extractMessage(data,type);
        long userID = Long.parseLong(msg.get("userID").toString());
        // Messages whose sender is the logged-in user (their own echoes) raise no notification.
        if(userID != mAccount.getYhid()){
            long destID = Long.parseLong(msg.get("destID").toString());
            int msgID = (int)(Long.parseLong(msg.get("msgID").toString()));
            String  nc = msg.get("userName").toString();
            // Mutates the caller's map; the tag goes into the JSON payload passed as the last
            // notification argument.
            msg.put(NotificationType.NOTIFICATION_TYPE,NotificationType.IM_TALK);
            JSONObject jsonObject = new JSONObject(msg);
            NotificationUtils.sendNotification(
                    getApplication(),
                    msgID,
                    nc,
                    textContent,
                    nc+":"+textContent,
                    null,
                    jsonObject.toString()
            );
        }
    }

    /**
     * 解析系统消息并发送通知栏通知
     * @param msg 系统消息
     */
    public synchronized void handleSysMsg(Map<String,Object> msg){
        Document document = null;
        try {
            // msgContent must be XML whose root has ID, TITLE, CONTENT and CREATE_TIME children,
            // the time in yyyy-MM-dd HH:mm:ss form. Only XML and date parse errors are caught, so
            // a missing element throws a NullPointerException to the caller.
            document = DocumentHelper.parseText(msg.get("msgContent").toString());
            Element root = document.getRootElement();
            long id = Long.parseLong(root.element("ID").getTextTrim());
            String title = root.element("TITLE").getTextTrim();
            String content = root.element("CONTENT").getTextTrim();
            Date date = simpleDateFormat.parse(root.elementText("CREATE_TIME"));
            String ticker = "新消息:"+title+"--"+content;
            // The server's ID, narrowed to int, becomes the notification id.
            NotificationUtils.sendNotification(getApplication(),(int)id,title,content,ticker,date,null);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送系统消息请求
     */
    public synchronized void reqNewSysMsg(){
        Log.d(TAG, "reqNewSysMsg: ");
        Command command = new Command();
        command.setCommand(Command.MSG_COMMAND_GET_MSG);
        // Reads the account again from local storage rather than using mAccount; the body is the
        // user id as text, and the sign is the user name followed by the formatted current time.
        Account account = Account.loadFromLocal(this);
        command.setMsgContent(account.getYhid()+"");
        String now = simpleDateFormat.format(new Date());
        command.setSign(account.getYhm()+now);
        // Nothing is sent if there is no open session.
        sendMessage(command.getMap());
    }

    public void onSent(Object o) {

    }

    public void onError(Throwable throwable) {
        // Same effect as unwatchSysMsg: stops the periodic system-message request.
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * 监听时间表，循环发送系统消息请求
     */
    public void watchSysMsg(){
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                reqNewSysMsg();
            }
        };
        // Runs on the Timer thread, first after 2000 ms, then every 40 000 ms; it is started by
        // messageReceived after each accepted login.
        timer.schedule(mTimerTask,2000,40*1000);
    }

    /**
     * 取消循环的系统消息请求
     */
    public void unwatchSysMsg(){
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new stub whose methods delegate to this service and run on binder
        // threads.
        return new IIMInterface.Stub() {
            @Override
            public void setHostAndPort(String host, int port) throws RemoteException {
                IMService.this.setHostAndPort(host, port);
            }

            @Override
            public void login(String userName, String pswd, boolean enableAutoLogin) throws RemoteException {
                IMService.this.login(userName, pswd, enableAutoLogin);
            }

            @Override
            public void logout() throws RemoteException {
                IMService.this.logout();
            }

            @Override
            public boolean isEnableAutoLogin() throws RemoteException {
                return IMService.this.isEnableAutoLogin();
            }

            @Override
            public void autoLogin() throws RemoteException {
                IMService.this.autoLogin();
            }

            @Override
            public boolean isConnecting() throws RemoteException {
                return connecting;
            }

            @Override
            public void enableSysMsgNotify(boolean enable) {
                enableSysMsg = enable;
            }

            @Override
            public void setEnterForeground(boolean isEnter) {
                // Turning foreground on takes every message imStorage kept while in the background
                // and broadcasts each one as a common message.
                isEnterForeground = isEnter;
                if(isEnterForeground){
                    List<Map<String, Object>> msgList = imStorage.popAll();
                    for(Map<String,Object> msg:msgList){
                        msg.put("type",IM_RECEIVE_MESSAGE_COMMON);
                        sendBroadcast(msg);
                    }
                }
            }

            @Override
            public void sendMsg(String msgInfo) throws RemoteException {
                // Only the top-level keys are copied, so nested objects stay JSONObject or
                // JSONArray values. Invalid JSON is logged and nothing is sent.
                Map<String,Object> msgMap = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(msgInfo);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        msgMap.put(key,jsonObject.get(key));
                    }
                    IMService.this.sendMessage(msgMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clearAccount() throws RemoteException {
                IMService.this.clearAccount();
            }

            @Override
            public void close() throws RemoteException {
                IMService.this.close();
            }
        };
    }

    public static boolean isServiceWork(Context context) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 40 running services returned are checked for this class name.
        List<ActivityManager.RunningServiceInfo> myList = myManager
                .getRunningServices(40);
        if (myList.size() > 0) {
            for (int i = 0; i < myList.size(); i++) {
                String mName = myList.get(i).service.getClassName();
                if (mName.equals(IMService.class.getName())) {
                    isWork = true;
                    break;
                }
            }
        }
        return isWork;

    }

    public void login(){
        // An existing login is ended first, so logging in again sends the exit command and drops
        // the old connection.
        if(mIsLogin){
            logout();
        }
        // The -1 port and null host set by clearAccount make this skip connecting, so the call
        // then does nothing.
        if(mAccount.getPort() != -1 && mAccount.getHost() != null){
            connectServerTcp();
        }
    }
    public void connectServerTcp(){
        // Builds a fresh connector on each call, with a 2000 ms connect timeout and CodeFactory's
        // codec as the only filter. The connect result arrives in operationComplete through the
        // registered listener.
        new Thread(){
            @Override
            public void run() {
                ProtocolCodecFactory factory = new CodeFactory();
                mConnector = new NioSocketConnector();
                DefaultIoFilterChainBuilder chain = mConnector.getFilterChain();
                chain.addLast("codec", new ProtocolCodecFilter(factory));
                mConnector.setConnectTimeoutMillis(2000);
                mConnector.setHandler(IMService.this);
                ConnectFuture future = mConnector.connect(new InetSocketAddress(mAccount.getHost(), mAccount.getPort()));
                future.addListener(IMService.this);
            }
        }.start();
    }
    public void login(String yhm,String mm){
        login(yhm,mm,false);
    }

    public void login(String yhm,String mm,boolean enableAutoLogin){
        // Set before connecting so that sessionClosed during the handshake can recognise an
        // unfinished login and clean up.
        state = STATE_LOGINING;
        // Only the encrypted password is kept, and operationComplete sends it as the message
        // content. The account is saved only after the server accepts the login.
        String encryptMm = Account.encrypt(mm);
        mAccount.setYhm(yhm);
        mAccount.setMm(encryptMm);
        mAccount.setEnableAutoLogin(enableAutoLogin);
        login();
    }

    public boolean isEnableAutoLogin(){
        return mAccount.isEnableAutoLogin();
    }

    public void autoLogin(){
        login();
    }
    public void setHostAndPort(String host, int port){
        Log.d(TAG, "setHostAndPort: "+host+":"+port);
        // A null host or non-positive port is ignored; valid values are saved at once.
        if(host != null && port > 0){
            mAccount.setHost(host);
            mAccount.setPort(port);
            mAccount.save();
        }
    }

    /**
     * 获取用户 Id-name 映射表
     * @return id-name 映射表
     */
    public Map<Long,String> getIdNameMap(){
            return mIdNameMap;
    }
    public void sendMessage(Map<String,Object> message){
        if(mIoSession != null){
            // The codec filter turns the map into wire data; without a session the message is
            // dropped.
            mIoSession.write(message);
        }
    }

    public boolean isLogin(){
        return mIsLogin;
    }

    public void logout(){
        if(mIoSession != null){
            state = STATE_LOGOUTING;
            //发送退出登录命令
            Command command = new Command();
            command.setCommand(Command.MSG_COMMAND_EXIT);//退出登录

            command.setMsgState(Command.MSG_SEND_STATE_SINGLE);//正常退出

            // onUnconnect closes with closeOnFlush, so this exit command is written before the
            // session closes.
            mIoSession.write(command.getMap());
            onUnconnect();
            state = STATE_LOGOUTED;
        }else{
            state = STATE_LOGOUTED;
        }
    }
    public void close(){
        // Drops the connection without sending the exit command that logout sends.
        onUnconnect();
    }

    /**
     * 清空用户账号
     */
    public void clearAccount(){
        // Resets the fields to the values login() treats as unconfigured, and turns auto-login
        // off, so the next start does not reconnect.
        mAccount.setPort(-1);
        mAccount.setHost(null);
        mAccount.setYhid(-1);
        mAccount.setYhm(null);
        mAccount.setMm(null);
        mAccount.setEnableAutoLogin(false);
        mAccount.save();
    }

    public void onUnconnect(){
        // OFFLINE is broadcast on every call, even when nothing was connected, before the timer
        // and connection are torn down.
        Map<String,Object> msg = new HashMap<>();
        msg.put("type",IM_RECEIVE_MESSAGE_OFFLINE);
        sendBroadcast(msg);
        unwatchSysMsg();
        if(mIoSession != null){
            // Blocks until pending writes flush and the session closes, so this must not run on a
            // MINA I/O thread.
            mIoSession.closeOnFlush().awaitUninterruptibly();
            mIoSession = null;
        }
        if(mConnector != null){
            // dispose(false) returns without waiting for the connector's threads to finish.
            mConnector.dispose(false);
            mConnector = null;
        }
        mIsLogin = false;
        connecting = false;
    }

    private void handleGetUserList(Map msg){
        String msgContent = (String)msg.get("msgContent");
        // Cleared first, so a JSON error part-way leaves only the entries read before it. For
        // example, [{"qzcy":[{"ryid":7,"nc":"A"}]}] yields the single entry 7 to A.
        mIdNameMap.clear();
        try {
            JSONArray jsonArray = new JSONArray(msgContent);
            for(int i=0;i<jsonArray.length();i++){
                JSONArray qzcy = jsonArray.getJSONObject(i).getJSONArray("qzcy");
                for(int j=0;j<qzcy.length();j++){
                    JSONObject ry = qzcy.getJSONObject(j);
                    long id = ry.getLong("ryid");
                    String mc = ry.getString("nc");
                    mIdNameMap.put(id,mc);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public List<IMManager.MessageListener> getMessageListeners() {
        return messageListeners;
    }

    /**
     * 在观察者列表中添加一个消息观察者
     * @param messageListener 消息观察者
     */
    public void addMessageListener(IMManager.MessageListener messageListener){
        messageListeners.add(messageListener);
    }

    /**
     * 在观察者列表中移除一个消息观察者
     * @param messageListener 消息观察者
     */
    public boolean removeMessageListener(IMManager.MessageListener messageListener){
        return messageListeners.remove(messageListener);
    }

    /**
     * 进入一个协商会议的界面，记录当前会议ID
     * @param xshyId 协商会议ID
     */
    public void enterXshy(String xshyId){
        mCurrentXshyId = xshyId;
    }

    /**
     * 离开一个协商会议，清除当前会议ID
     * @param xshyId 协商会议ID
     */
    public void leaveXshy(String xshyId){
        mCurrentXshyId = null;
    }

    public String getCurrentXshyId(){
        return mCurrentXshyId;
    }

    /**
     * 连接操作完成时，发送登录消息
     */
    @Override
    public void operationComplete(IoFuture future) {
        Log.d(TAG, "operationComplete: ");
        // On failure, state goes back to STATE_NONE so the next onStartCommand can auto-login
        // again.
        if(!((ConnectFuture)future).isConnected()){//连接失败：释放连接器并广播下线
            onUnconnect();
            state = STATE_NONE;
            return;
        }
        Command command = new Command();
        command.setCommand(Command.MSG_COMMAND_LOGIN_VALIDATION);
        command.setMsgID("");
        command.setUserName(mAccount.getYhm());
        // The login body is the user name plus the encrypted password, and the sign is the user
        // name followed by the current time in milliseconds.
        command.setMsgContent(mAccount.getMm());
        command.setSign(mAccount.getYhm()+System.currentTimeMillis());
        // Stored before the write so that sendMessage works as soon as the server replies.
        mIoSession = future.getSession();
        future.getSession().write(command.getMap());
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
        // Cleanup here happens only while a login is still pending. After a rejected login, state
        // is STATE_LOGIN_ERROR and messageReceived has already released the connector.
        if(state == STATE_LOGINING){
            onUnconnect();
            state = STATE_NONE;
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        Log.d(TAG, "sessionIdle: ");
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {

        Map<String,Object> msg = new HashMap<>();
        // This broadcast carries only a data extra and no type extra.
        msg.put("data",cause.toString());
        sendBroadcast(msg);

        Log.e(TAG, "exceptionCaught: ",cause);
    }

    /**
     * 消息接收的处理
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        Log.d(TAG, "messageReceived: "+message);
        // Each message is decoded to a map and re-serialized. It is broadcast as a common message,
        // and every listener gets the raw object before any command-specific handling, so a login
        // reply is also broadcast before LOGIN_SUCCESS or LOGIN_FAILED.
        Map<String,Object> msg = CommandProtocolDecoder.toMap(new JSONObject(message.toString()));
        JSONObject jsonObject = new JSONObject(msg);
        Map<String,Object> m = new HashMap<>();
        m.put("type",IM_RECEIVE_MESSAGE_COMMON);
        m.put("data",jsonObject.toString());
        sendBroadcast(m);
        for(IMManager.MessageListener messageListener:messageListeners){
            messageListener.onReceived(message);
        }
        // Every message needs a numeric command key; otherwise parsing throws out of this handler.
        int command = Integer.parseInt(msg.get("command").toString());
        if(command==Command.MSG_COMMAND_LOGIN_VALIDATION){//登录
            String userId = msg.get("userID").toString();
            // An all-digit userID means the login was accepted, for example "1024" saves 1024 as
            // yhid; anything else, including an empty string, is treated as rejection.
            if(userId.matches("^[0-9]+$")){
                mIsLogin = true;
                connecting = true;

                mAccount.setYhid(Long.parseLong(userId));
                mAccount.save();

                watchSysMsg();

                Map<String,Object> m1 = new HashMap<>();
                m1.put("type",IM_RECEIVE_MESSAGE_LOGIN_SUCCESS);
                m1.put("yhid",mAccount.getYhid());
                state = IMService.STATE_LOGINED;
                sendBroadcast(m1);

            }else{
                mIsLogin = false;
                connecting = false;
                // closeNow does not wait, so unlike onUnconnect it can run on this MINA thread; no
                // OFFLINE broadcast is sent on this path.
                session.closeNow();//关闭被拒绝的会话并释放连接器
                mIoSession = null;
                if(mConnector != null){
                    mConnector.dispose(false);
                    mConnector = null;
                }

                Map<String,Object> m1 = new HashMap<>();
                m1.put("type",IM_RECEIVE_MESSAGE_LOGIN_FAILED);
                sendBroadcast(m1);
                state = IMService.STATE_LOGIN_ERROR;
            }
        }
        if(command==Command.MSG_COMMAND_GET_USER_LIST){//获取用户列表
            handleGetUserList(msg);
        }

        // While in the background, every message except NONE and HEART commands is stored for
        // replay when the app returns to the foreground.
        if(!isEnterForeground && command != Command.MSG_COMMAND_NONE && command != Command.MSG_COMMAND_HEART){
            imStorage.add(jsonObject.toString());
        }

        switch (command){
            case Command.MSG_COMMAND_TALK://在线会话消息
                // Talk notifications are raised only in the background, since in the foreground
                // the broadcast already reaches the app.
                if(!isEnterForeground){
                    handleTalkMsg(msg);
                }
                break;
            case Command.MSG_COMMAND_GET_MSG:
                if(enableSysMsg) {
                    handleSysMsg(msg);
                }
            default:
                break;
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        Log.d(TAG, "messageSent: ");
    }

    /**
     * 关闭事件
     */
    @Override
    public void inputClosed(IoSession session) throws Exception {
        Log.d(TAG, "inputClosed: ");
        new Thread(){//onUnconnect 要等待 MINA，不能在 MINA 自己的 I/O 线程里执行
            @Override
            public void run() {
                onUnconnect();
            }
        }.start();
    }
    /**
     * Broadcasts are limited to this package; only Boolean, String, Integer, Long, Float and
     * Double values become extras, and any other value type is left out.
     */
    private void sendBroadcast(Map<String,Object> msg){
        Intent intent = new Intent(IM_RECEIVE_MESSAGE);
        intent.setPackage(getPackageName());
        Set<String> keyList = msg.keySet();
        Object value;
        for(String key:keyList){
            value = msg.get(key);
            if(value instanceof Boolean){
                intent.putExtra(key,(Boolean)value);
            }else if(value instanceof String){
                intent.putExtra(key,(String)value);
            }else if(value instanceof Integer){
                intent.putExtra(key,(Integer)value);
            }else if(value instanceof Long){
                intent.putExtra(key,(Long)value);
            }else if(value instanceof Float){
                intent.putExtra(key,(Float)value);
            }else if(value instanceof Double){
                intent.putExtra(key,(Double)value);
            }
        }
        sendBroadcast(intent);
    }
}
