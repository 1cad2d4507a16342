/*
 * Keeps one UDP connection from an Android service to a chat server through Apache MINA, and turns
 * incoming talk messages into notifications when no screen is listening. login builds a connector
 * with a codec filter, connects, and writes a validation command carrying the stored account name
 * and password. A reply with an all-digit userID marks the session logged in and starts a
 * 15-second heartbeat. Each heartbeat arms a one-second stop task that tears the connection down
 * unless a MSG_COMMAND_NONE reply cancels it first. Session events are also passed to an optional
 * IoHandler that clients set through the binder. The timer thread and the MINA threads share the
 * session, connector and task fields, so the methods that change them are synchronized.
 */
package com.dorriza.beacon;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dorriza.beacon.data.Command;
import com.dorriza.beacon.filter.json.CodeFactory;
import com.dorriza.beacon.storage.IMStorage;
import com.dorriza.common.NotificationUtils;
import com.dorriza.data.Account;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IoHandler so that login can pass this to connector.setHandler, which routes every
 * session event here first.
 */
public class MessageService extends Service implements IoHandler {
	private final static String TAG="Message Service";
	/**
	 * Set true only by a validation reply with a numeric id, and cleared by reset and onUnconnect.
	 */
	private boolean mIsLogin;
	private Timer mTimer;
	/**
	 * mStopTask is the watchdog armed by sendHeartbeat, and mHeartTask is the repeating heartbeat.
	 */
	private TimerTask mStopTask,mHeartTask;
	/**
	 * Optional external listener that receives forwarded session events; it may be null.
	 */
	private IoHandler mIoHandle;
	private int mPort;
	private String mHost;

	private NioDatagramConnector mConnector;
	private IoSession mIoSession;
	private Account mAccount;
	private IMStorage mImStorage;
	/**
	 * Maps sender ids to nicknames from the latest user list, so notifications can show a name.
	 */
	private Map<Long, String> mIdNameMap;
	/**
	 * Milliseconds, used as both the first delay and the period of the heartbeat.
	 */
	private static final int HEARTBEAT_INTERVAL = 15000;
	@Override
	public void onCreate() {
		super.onCreate();
		// One Timer thread runs both the heartbeat and the stop tasks; onDestroy cancels it.
		mTimer=new Timer();
		mAccount=Account.loadFromLocal(this);
		mIdNameMap=new HashMap<Long,String>();
		mImStorage=new IMStorage(this, "im", null, 1);
		SharedPreferences preferences=getSharedPreferences("userInfo", MODE_PRIVATE);
		// Port -1 or a null host means no server is configured, and login then returns without
		// doing anything.
		mPort=preferences.getInt("port", -1);
		mHost=preferences.getString("host", null);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand: ");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		reset();
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// With auto login enabled, the connection stays up after the last client unbinds.
		if(!isEnableAutoLogin())
			reset();
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that exposes this instance, so clients call login and
		// setIoHandle on it directly.
		return new MessageBinder(this);
	}

	@Override
	public void sessionCreated(IoSession ioSession) throws Exception {
		if(mIoHandle!=null)mIoHandle.sessionCreated(ioSession);
	}

	@Override
	public void sessionOpened(IoSession ioSession) throws Exception {
		if(mIoHandle!=null)mIoHandle.sessionOpened(ioSession);
	}

	@Override
	public void sessionClosed(IoSession ioSession) throws Exception {
		if(mIoHandle!=null)mIoHandle.sessionClosed(ioSession);
	}

	@Override
	public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
		if(mIoHandle!=null)mIoHandle.sessionIdle(ioSession, idleStatus);
		System.out.println("on idle");
	}

	@Override
	public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
		Log.e(TAG, "exceptionCaught: ",throwable);
		if(mIoHandle!=null)mIoHandle.exceptionCaught(ioSession, throwable);
	}

	@Override
	public synchronized void messageReceived(IoSession ioSession, Object o) throws Exception {
		// The external handler sees the message only while the app is in the foreground; the
		// service still handles it below either way.
		if(isApplicationRunning() && mIoHandle != null){
			mIoHandle.messageReceived(ioSession, o);
		}
		// Assumes the codec decodes each datagram into a map with a "command" entry; calling
		// toString lets that entry be either a number or a string.
		Map<String,Object> msg=(Map<String,Object>)o;
		int command=Integer.parseInt(msg.get("command").toString());
		switch(command){
			case Command.MSG_COMMAND_LOGIN_VALIDATION:
				String userId=msg.get("userID").toString();
				// Only an all-digit id counts as success; for example "12345" is saved as 12345L,
				// and any other text clears the login state.
				if(userId.matches("^[0-9]+$")){
					mIsLogin=true;
					mIoSession=ioSession;
					mAccount.setYhid(Long.parseLong(userId));
					mAccount.save();
					// Cancels the previous heartbeat so that a repeated validation reply does not
					// run two heartbeats at once.
					if(mHeartTask!=null)
						mHeartTask.cancel();
					mHeartTask=new TimerTask() {
						@Override
						public void run() {
							sendHeartbeat();
						}
					};
					mStopTask=new TimerTask() {
						@Override
						public void run() {
							onUnconnect();
						}
					};
					// The first heartbeat is sent 15 s after login, then one every 15 s.
					mTimer.schedule(mHeartTask, HEARTBEAT_INTERVAL,HEARTBEAT_INTERVAL);
				}else{
					mIsLogin=false;
					mIoSession=null;
					if(mHeartTask!=null)
						mHeartTask.cancel();
				}
				break;
			case Command.MSG_COMMAND_NONE:
				// This reply disarms the watchdog that the last heartbeat set, so the connection
				// is kept.
				if(mStopTask!=null) {
					mStopTask.cancel();
					mStopTask = null;
				}
				break;
		}
		// A separate switch that handles content commands apart from the state changes above.
		switch(command){
			case Command.MSG_COMMAND_GET_USER_LIST:
				handleGetUserList(msg);
				break;
			case Command.MSG_COMMAND_TALK:
				// Raises a notification only when no foreground handler would show the message.
				if(mIoHandle==null||!isApplicationRunning()) {
					handleTalkMsg(msg);
				}
		}
	}
	/**
	 * Expects a JSON array of groups, each with a "qzcy" array of members holding "ryid" and "nc".
	 * The map is cleared first, so a JSONException leaves only the entries parsed before the
	 * failure.
	 */
	private void handleGetUserList(Map<String,Object> msg){
		String data=(String)msg.get("msgContent");
		mIdNameMap.clear();
		try {
			JSONArray array = new JSONArray(data);
			for(int i=0;i<array.length();i++){
				JSONObject qz=array.getJSONObject(i);
				JSONArray ryArray=qz.getJSONArray("qzcy");
				for(int j=0;j<ryArray.length();j++){
					JSONObject ry=ryArray.getJSONObject(j);
					Long id=ry.getLong("ryid");
					String mc=ry.getString("nc");
					mIdNameMap.put(id,mc);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void handleTalkMsg(Map<String,Object> msg){
		String data=(String)msg.get("msgContent");
		int type=Integer.parseInt(msg.get("type").toString());
		if(data==null||data.length()==0) return;
		data= NotificationUtils.extractMessage(data, type);
		long sendId=Long.parseLong(msg.get("userID").toString());
		long userId=Long.parseLong(msg.get("destID").toString());
		// notification id derived from receiver and sender ids
		int id=(int)(userId>>>32 ^ userId);
		id=31*id+(int)(sendId>>>32 ^ sendId);
		String nc=mIdNameMap.get(sendId);
		// Falls back to the numeric id when the user list has no nickname for the sender.
		if(nc==null)
			nc=sendId+"";
		NotificationUtils.sendNotification(getApplication(), id, nc, data, nc+":"+data,
				null, null);
	}

	@Override
	public void messageSent(IoSession ioSession, Object o) throws Exception {
		if(mIoHandle!=null)mIoHandle.messageSent(ioSession, o);
	}

	@Override
	public void inputClosed(IoSession ioSession) throws Exception {
		if(mIoHandle!=null)mIoHandle.inputClosed(ioSession);
	}

	/**
	 * Closes the session, disposes the connector and cancels both timer tasks. It is synchronized
	 * so the timer thread never sees the fields half cleared.
	 */
	public synchronized void reset(){
		mIsLogin=false;
		if(mIoSession!=null){
			if(mIoSession.isConnected())
				mIoSession.closeNow();
			mIoSession=null;
		}
		if(mConnector!=null){
			if(!mConnector.isDisposed())
				mConnector.dispose();
			mConnector=null;
		}
		if (mHeartTask != null) {
			mHeartTask.cancel();
			mHeartTask = null;
		}
		if (mStopTask != null) {
			mStopTask.cancel();
			mStopTask = null;
		}
	}
	public void login(){
		if(mPort==-1||mHost==null) return;
		// Tears down any earlier connection before building a new one.
		reset();
		ProtocolCodecFactory codecFactory=new CodeFactory();

		final NioDatagramConnector connector=new NioDatagramConnector();
		DefaultIoFilterChainBuilder chain=connector.getFilterChain();
		chain.addLast("codec", new ProtocolCodecFilter(codecFactory));
		connector.setConnectTimeoutMillis(2000);
		DatagramSessionConfig datagramSessionConfig=connector.getSessionConfig();
		datagramSessionConfig.setReadBufferSize(8096);
		datagramSessionConfig.setSendBufferSize(8086);
		// MINA measures this idle time in seconds; sessionIdle fires when no read or write happens
		// for that long.
		datagramSessionConfig.setBothIdleTime(1500);
		connector.setHandler(this);
		ConnectFuture connectFuture=connector.connect(new InetSocketAddress(mHost, mPort));
		connectFuture.addListener(new IoFutureListener<IoFuture>() {
			@Override
			public void operationComplete(IoFuture ioFuture) {
				// Runs on a MINA thread once the connect attempt finishes, whether it succeeded or
				// failed.
				if(!((ConnectFuture)ioFuture).isConnected()){
					// connect failed: release the connector and report the cause to the handler
					connector.dispose();
					try {
						// No session exists after a failed connect, so null is passed along with
						// the cause.
						exceptionCaught(null, ((ConnectFuture)ioFuture).getException());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				mIoSession= ioFuture.getSession();
				// The connector is kept only on success; after a failure mConnector stays null
				// from reset.
				mConnector=connector;
				Command command=new Command();
				command.setCommand(Command.MSG_COMMAND_LOGIN_VALIDATION);
				command.setUserName(mAccount.getYhm());
				// Sends the stored password, which login(yhm, mm, ...) has already replaced with
				// the output of Account.encrypt.
				command.setMsgContent(mAccount.getMm());
				command.setMsgState(Command.MSG_SEND_STATE_SINGLE);
				command.setReceipt(Command.MSG_RECEIPT_STATE_NONE);
				// mIsLogin stays false until the server's validation reply arrives in
				// messageReceived.
				ioFuture.getSession().write(command.getMap());
			}
		});
	}
	public void login(String yhm,String mm){
		login(yhm, mm, false);
	}

	public void login(String yhm,String mm,boolean enableAutoLogin) {
		// Only the encrypted form is stored in the account.
		mm=Account.encrypt(mm);
		mAccount.setYhm(yhm);
		mAccount.setMm(mm);
		mAccount.setEnableAutoLogin(enableAutoLogin);
		login();
	}

	public boolean isEnableAutoLogin() {
		return mAccount.isEnableAutoLogin();
	}

	public void autoLogin(){
		login();
	}

	public void setIoHandle(IoHandler ioHandle) {
		this.mIoHandle = ioHandle;
	}

	public void setHostAndPort(String host,int port){
		if(host==mHost&&port==mPort) return;
		this.mHost=host;
		this.mPort=port;
		// Persisted so that onCreate reloads the same server on the next start.
		SharedPreferences.Editor editor=
				getSharedPreferences("userInfo", MODE_PRIVATE).edit();
		editor.putInt("port",mPort);
		editor.putString("host",mHost);
		editor.apply();
	}
	public IoHandler getIoHandle() {
		return mIoHandle;
	}

	public void sendMessage(Map<String,Object> map){
		// Drops the message without notice when there is no session.
		if(mIoSession!=null){
			mIoSession.write(map);
		}
	}

	public boolean isLogin(){
		return mIsLogin;
	}
	public void logout(){
		// Unlike reset, onUnconnect neither closes the session directly nor cancels mStopTask.
		onUnconnect();
	}
	public void close(){
		onUnconnect();
	}
	/**
	 * Example: a heartbeat at t=15 s arms the watchdog for t=16 s. If no MSG_COMMAND_NONE arrives
	 * by then, onUnconnect cancels the heartbeat and no further heartbeats are sent.
	 */
	public synchronized void sendHeartbeat() {
		if(mIoSession!=null){
			Command command=new Command();
			mStopTask=new TimerTask() {
				@Override
				public void run() {
					onUnconnect();
				}
			};
			mTimer.schedule(mStopTask, 1000);
			mIoSession.write(command.getMap());
		}
	}
	public synchronized void onUnconnect(){
		if(mHeartTask!=null){
			mHeartTask.cancel();
			mHeartTask=null;
		}
		if(mConnector!=null){
			mConnector.dispose();
			mConnector=null;
		}
		mIoSession=null;
		mIsLogin=false;
	}
	/**
	 * Returns true only when a process named after this package has foreground importance and
	 * lists at least one package.
	 */
	private boolean isApplicationRunning() {
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.processName.equals(getApplication().getPackageName())) {
				if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] activeProcesses = procInfo.pkgList;
					for (String activeProcess : activeProcesses) {
						isAppRunning = true;
						break;
					}
				}
			}
		}
		return isAppRunning;
	}

	private boolean isNetworkUsable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	/**
	 * Carries a direct reference to the service for clients bound in the same process.
	 */
	public static class MessageBinder extends Binder {
		public MessageService service;

		public MessageBinder(MessageService service) {
			this.service = service;
		}

		public MessageService getService() {
			return service;
		}
		public void setService(MessageService service) {
			this.service = service;
		}
	}

}
