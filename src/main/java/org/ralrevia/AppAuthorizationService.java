/*
 * Once started with an intent, the service watches for shakes and keeps the "serialNum" extra from
 * that intent. When a shake ends, it sends one GET request to the locally stored account's host,
 * asking it to unlock the session for that serial number with agree=1. The request runs on a
 * background task, and the reply is handled on the main thread. A code of 0 makes the device
 * vibrate and posts a notification. Any reply that parses as JSON marks the work complete and
 * stops shake detection until the next start command.
 */
package org.ralrevia;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.dorriza.common.NotificationUtils;
import com.dorriza.common.Shake;
import com.dorriza.data.Account;

import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthorizationService extends Service {
    private Shake mShake;
    private Vibrator mVibrator;
    private final String TAG = AppAuthorizationService.class.getName();
    private String mSerialNum;
    /**
     * Reset on each start command and set only after a reply parses, whatever its code, so later
     * shakes send nothing more.
     */
    private boolean isComplete;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // With no intent, shake detection is not started and the earlier serial number is
            // kept.
            return super.onStartCommand(intent, flags, startId);
        } else {
            isComplete = false;
            // The Shake and vibrator are created once and reused, so a repeated start command
            // restarts the same detector.
            if (mShake == null) {
                mShake = new Shake(this, new Shake.ShakeListener() {
                    @Override
                    public void shakeEnd() {
                        handleShakeEnd();
                    }
                });
            }
            if (mVibrator == null) {
                mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            // Missing extras or a missing key leave null, which makes handleShakeEnd skip the
            // request.
            mSerialNum = intent.getExtras() != null ?
                    (intent.getExtras().containsKey("serialNum") ? intent.getExtras().getString("serialNum") : null) : null;
            mShake.start();
            Log.d(TAG, "serialNum:" + mSerialNum);
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: shake end");
        // mShake is still null if the service never got a non-null intent.
        if (mShake != null) {
            mShake.stop();
        }
        super.onDestroy();
    }

    public void handleShakeEnd() {
        Account account = Account.loadFromLocal(getApplicationContext());
        // 已完成授权后不再重复请求
        if (!isComplete && account.getHost() != null && mSerialNum != null) {
            final String url="http://"+account.getHost()+":"+account.getPort()+"/service?wdApplication=wd&wdService=unlockSessionByApp&serialNum="+Uri.encode(mSerialNum)+"&agree=1";
            Log.d(TAG,"url:"+url);
            new AsyncTask<Object, Object, String>() {
                @Override
                protected String doInBackground(Object... params) {
                    String res = null;
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Request req = new Request.Builder().url(url).build();
                        Response resp = client.newCall(req).execute();
                        // An IOException leaves res null, which onPostExecute shows as an error
                        // toast without marking completion, so the next shake retries.
                        res = resp.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(String s) {
                    if (s == null) {
                        Toast.makeText(AppAuthorizationService.this, "授权出现错误,请稍后再试试", Toast.LENGTH_LONG).show();
                    }else {
                        try {
                            // getInt throws JSONException when "code" is absent or not an int; a
                            // nonzero code skips the vibration and the notification.
                            if (new JSONObject(s).getInt("code")==0) {
                                mVibrator.vibrate(300);
                                NotificationUtils.sendNotification(getApplicationContext(), 0, "解锁提示", "你解锁了一个pc端设备", "你解锁了一个pc端设备",new Date(),null);
                            }
                            // After a JSONException this line is skipped, so the shake keeps
                            // running and the next shake retries.
                            isComplete = true;
                            mShake.stop();
                        } catch (JSONException e) {
                            Toast.makeText(AppAuthorizationService.this, "授权出现错误", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();

        }
    }
}
