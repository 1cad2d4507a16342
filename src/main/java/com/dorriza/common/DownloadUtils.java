/*
 * Downloads a URL to a file on a new background thread and reports through a Progress callback. It
 * calls progress after each chunk is written and handleComplete on success. handleError receives a
 * message when any exception occurs. All callbacks run on the download thread, not the caller's,
 * and both streams are closed in finally whatever the outcome.
 */
package com.dorriza.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtils {
    public static void download(final String urlPath, final String savePath, final Progress progress){
        new Thread(){
            @Override
            public void run() {
                downloadFile(urlPath, savePath, progress);
            }
        }.start();
    }

    private static void downloadFile(String urlString, String savePath, Progress progress){
        InputStream inputStream = null;
        FileOutputStream saveStream = null;
        try{
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            // Reporting an error here does not return, so the download still proceeds after this
            // branch.
            if(urlConnection.getReadTimeout() == 5){
                progress.handleError("当前网络有问题，无法下载");
            }
            inputStream = urlConnection.getInputStream();
            File saveFile = new File(savePath);
            // For a bare file name, getParentFile is null. The exception then lands in the catch
            // and is reported as a download failure.
            saveFile.getParentFile().mkdirs();
            // If the file already exists, createNewFile returns false, and the FileOutputStream
            // below truncates the file instead.
            saveFile.createNewFile();
            saveStream = new FileOutputStream(saveFile);
            // Each read fills at most 256 KiB, so a progress call covers at most that many bytes.
            byte[] buffer = new byte[256 * 1024];
            // getContentLength returns -1 when the server sends no length, so total can stay at -1
            // while complete grows.
            int total = urlConnection.getContentLength();
            int complete = 0;
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                Log.i("nndx", "downloadFile: "+ len);
                saveStream.write(buffer,0,len);
                complete += len;
                progress.progress(total, complete);
            }
            progress.handleComplete();
        }catch (Exception e){
            progress.handleError("下载失败");
            e.printStackTrace();
        }finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(saveStream != null){
                try {
                    saveStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
