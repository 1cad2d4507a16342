/*
 * Downloads a package file into the public Downloads folder through the system DownloadManager and
 * then opens it with the package installer. install sets the shared destFile, registers a
 * download-complete receiver once, and enqueues the download. The receiver later launches an
 * ACTION_VIEW intent on whatever file destFile points to at that moment.
 */
package com.dorriza.modules;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class PackageManagerModule extends ReactContextBaseJavaModule{

    /**
     * Registered only on the first install call and reused by later calls.
     */
    public BroadcastReceiver receiver=null;

    private File destFile;

    public PackageManagerModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PackageManager";
    }

    @ReactMethod
    public void install(String url,String fileName){
        // This path matches the one setDestinationInExternalPublicDir writes to below, so the
        // receiver opens the downloaded file; an earlier file with the same name is deleted first.
        destFile = new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS+"/"+fileName);
        if(destFile.exists()){
            destFile.delete();
        }
        System.out.println(destFile.toString());
        if(receiver==null){
            // Runs for each ACTION_DOWNLOAD_COMPLETE broadcast without checking which download
            // finished.
            receiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive");
                    getReactApplicationContext().startActivity(i);
                }
            };
            getReactApplicationContext().registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        DownloadManager dm = (DownloadManager) getReactApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
        // The download runs in the system service; this method returns as soon as the request is
        // queued.
        dm.enqueue(request);
    }

}
