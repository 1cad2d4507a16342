/*
 * Passes push-notification data from native code to JavaScript under the module name "Getui".
 * Native code stores data through the static pushNotifyData and setNotificationData, and
 * JavaScript later takes it out. popNotifyData returns the newest map, while
 * getUndisposedNotification returns the pending string once. Other methods read the push client id
 * from PushManager and cancel a shown notification by id.
 */
package com.dorriza.modules;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

public class GetuiModule extends ReactContextBaseJavaModule {

    /**
     * Static, so queued maps outlive module instances and are shared by all of them.
     */
    public static List<ReadableMap> notifyDataList = new ArrayList<ReadableMap>();
    public static List<String> notificationList = new ArrayList<String>();
    /**
     * Holds at most one pending string; each call to setNotificationData overwrites the one
     * before.
     */
    private static String notificationData;

    public GetuiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getClientID(Promise promise) {
        String clientid = PushManager.getInstance().getClientid(this.getReactApplicationContext().getApplicationContext());
        promise.resolve(clientid);
    }

    @Override
    public String getName() {
        return "Getui";
    }

    @ReactMethod
    public void getUndisposedNotification(Promise promise) {
        if(notificationData != null) {
            promise.resolve(notificationData);
            // Cleared after resolving, so the same string is handed out only once.
            notificationData = null;
        } else {
            promise.resolve(null);
        }
    }

    public static void pushNotifyData(ReadableMap map) {
        notifyDataList.add(map);
    }

    @ReactMethod
    public void popNotifyData(Promise promise) {
        ReadableMap data = null;
        if(notifyDataList.size() > 0){
            // Takes the last element, so the list works as a stack: after pushing A then B, the
            // first pop gives B. An empty list resolves null.
            data = notifyDataList.get(notifyDataList.size() - 1);
            notifyDataList.remove(data);
        }
        promise.resolve(data);

    }

    @ReactMethod
    public void clear() {
        // Only the map list is cleared; notificationData is left as it is.
        notifyDataList.clear();
    }

    public static void setNotificationData(String data) {
        notificationData = data;
    }

    @ReactMethod
    public void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager)this.getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the id the notification was posted with.
        notificationManager.cancel(id);
    }
}
