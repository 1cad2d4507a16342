/*
 * Gives JavaScript file tools under the module name "File": existence, delete, move and hash
 * checks on paths in the app's files directory, HTTP downloads and uploads, and opening a file in
 * another app. The path methods resolve their argument through fileInFilesDir, which gives null
 * for anything outside that directory, and they treat null like a missing file. downloadFile
 * resolves its promise at once with an event name, then reports progress, errors and completion as
 * device events under that name. Uploads go through the shared OkHttpClient or through UploadTask.
 */
package com.dorriza.modules;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorriza.common.DownloadUtils;
import com.dorriza.common.Progress;
import com.dorriza.common.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileModule extends ReactContextBaseJavaModule {

    /**
     * One client per module instance, reused by every upload call.
     */
    OkHttpClient client = new OkHttpClient();
    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "File";
    }

    /**
     * The path is appended straight to the files directory with no separator, so callers pass a
     * leading slash: "/a/b.txt" gives "<filesDir>/a/b.txt". Making both sides canonical resolves
     * "..", so "/../x" lands outside the directory and yields null; an IOException also yields
     * null.
     */
    private File fileInFilesDir(String path) {
        String absolutePath = this.getReactApplicationContext().getFilesDir().getAbsolutePath() + path;
        File file = new File(absolutePath);
        try {
            File base = this.getReactApplicationContext().getFilesDir().getCanonicalFile();
            File canonical = file.getCanonicalFile();
            // The added separator stops a sibling such as "<filesDir>2/x", made from the path
            // "2/x", from passing a plain prefix test.
            if (canonical.equals(base) || canonical.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @ReactMethod
    public void isExist(String path, Promise promise) {
        File file = fileInFilesDir(path);
        // A path outside the files directory reports false, the same as a missing file.
        if(file != null && file.exists()) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    /**
     * 删除文件
     * @param path 路径
     * @param promise promise
     */
    @ReactMethod
    public void deleteFile(String path, Promise promise) {
        File file = fileInFilesDir(path);
        if(file != null && file.exists()) {
            // Resolves with the result of delete, so false covers both a missing file and a failed
            // delete; a directory is removed only if it is empty.
            promise.resolve(file.delete());
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void moveFile(String srcPath, String destPath, Promise promise) {
        File srcFile = fileInFilesDir(srcPath);
        File destFile = fileInFilesDir(destPath);
        // Both paths must stay inside the files directory, but only the source has to exist;
        // renameTo reports failure as false rather than throwing.
        if(srcFile == null || destFile == null || !srcFile.exists()) {
            promise. resolve(false);
        } else {
            promise.resolve(srcFile.renameTo(destFile));
        }
    }

    @ReactMethod
    public void md5(String path, Promise promise) {
        File file = fileInFilesDir(path);
        // Missing or outside paths resolve null; getFileMD5 also returns null for a directory or
        // on any read error, so JavaScript sees null then too.
        if(file == null || !file.exists())
            promise.resolve(null);
        else
            promise.resolve(getFileMD5(file));
    };
    @ReactMethod
    public void sha1(String path, Promise promise) {
        // Unlike md5, a read error here rejects the promise instead of resolving null.
        File file = fileInFilesDir(path);
        if(file == null || !file.exists())
            promise.resolve(null);
        else {
            try {
                promise.resolve(sha1(file));
            } catch (IOException e) {
                promise.reject(e);
            }
        }
    };

    @ReactMethod
    public void downloadFile(String srcUrl, final String savePath, Promise promise) {
        // savePath is used as given, not through fileInFilesDir, so JavaScript passes a full path
        // here.
        final String absoluteSavePath = savePath;
        final ReactContext reactContext = this.getReactApplicationContext();
        final String downloadEventId = "filedownload_" + System.currentTimeMillis();
        // JavaScript only gets the event name to listen on here; the outcome of the download
        // arrives as events.
        promise.resolve(downloadEventId);
        // DownloadUtils calls back through these methods, and each one emits a map whose "message"
        // is "downloading", "error" or "complete".
        Progress progress = new Progress() {
            @Override
            public void progress(int total, int complete) {
                WritableMap params = Arguments.createMap();
                params.putString("message", "downloading");
                params.putInt("total", total);
                params.putInt("complete", complete);
                sendEvent(reactContext, downloadEventId, params);
            }

            @Override
            public void handleError(String e) {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "error");
                // The error text passed in is not forwarded; listeners only see "error".
                sendEvent(getReactApplicationContext(), downloadEventId, ret);
            }

            @Override
            public void handleComplete() {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "complete");
                try {
                    // The complete event carries the SHA-1 of the saved file and is sent only
                    // after hashing succeeds; if hashing throws, the error is printed and no event
                    // follows.
                    ret.putString("sha1", sha1(new File(absoluteSavePath)));
                    sendEvent(getReactApplicationContext(), downloadEventId, ret);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        DownloadUtils.download(srcUrl, absoluteSavePath, progress);
    }

    /**
     * Emits through the device event emitter, where JavaScript listeners subscribe by the event
     * name.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Feeds the file in 1 KB chunks into an MD5 digest and formats it as 32 lowercase hex digits.
     * Returns null for anything that is not a regular file, or on any exception.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        String result = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            // The signum 1 makes the 16 digest bytes read as a non-negative number, so a high
            // first byte gives no minus sign.
            BigInteger bigInt = new BigInteger(1, digest.digest());

            // "%032x" puts back the leading zeros that BigInteger drops, so a digest starting with
            // 0x00 still yields 32 characters.
            result = String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps each file path to its MD5 and returns null when dir is not a directory. With listChild
     * true it recurses into subdirectories and merges their maps. Otherwise subdirectories go to
     * getFileMD5, which returns null for them, so they are left out.
     */
    public static Map<String, String> getDirMD5(File dir, boolean listChild) {
        if (!dir.isDirectory()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory() && listChild) {
                map.putAll(getDirMD5(f, listChild));
            } else {
                String md5 = getFileMD5(f);
                if (md5 != null) {
                    map.put(f.getPath(), md5);
                }
            }
        }
        return map;
    }

    /**
     * Reads in 1 MB chunks and writes the SHA-1 digest as 40 uppercase hex digits, unlike the
     * lowercase of getFileMD5.
     */
    public static String sha1(File file) throws IOException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        FileInputStream inputStream = new FileInputStream(file);
        byte[] buffer = new byte[1024*1024];
        int len;
        while ((len=inputStream.read(buffer)) != -1) {
            md.update(buffer, 0, len);
        }

        StringBuffer sb = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (byte b: md.digest()) {
            // High nibble first; the mask removes the sign extension of the byte, so 0x3A gives
            // "3A" and -1 (0xFF) gives "FF".
            sb.append(hex.charAt((b & 0xf0) >> 4));
            sb.append(hex.charAt(b & 0x0f));
        }
        inputStream.close();
        return sb.toString();
    }

    @ReactMethod
    public void upload(ReadableMap files, ReadableMap others, String url, ReadableMap headers, final Promise promise) {
        ReadableMapKeySetIterator keySetIterator = files.keySetIterator();
        MultipartBody.Builder rqbBuilder = new MultipartBody.Builder();
        rqbBuilder.setType(MultipartBody.FORM);

        while(keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            String filePath = files.getString(key);
            File file = new File(filePath);
            // Paths that don't exist are skipped without an error, so the form may carry fewer
            // files than were given.
            if(file.exists()) {
                // getMimeType falls back to application/octet-stream, so MediaType.parse always
                // gets a type string.
                MediaType mediaType = MediaType.parse(getMimeType(file));
                rqbBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            }
        }

        keySetIterator = others.keySetIterator();
        while(keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            String value = others.getString(key);
            rqbBuilder.addFormDataPart(key, value);
        }

        RequestBody requestBody = rqbBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();

        ReadableMapKeySetIterator iterator = headers.keySetIterator();
        while(iterator.hasNextKey()){
            String key = iterator.nextKey();
            requestBuilder.addHeader(key, headers.getString(key));
        }


        Request request = requestBuilder.url(url)
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's own threads, so this bridge method returns before the
        // response arrives.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status resolves, including 500; only transport failures reject.
                promise.resolve(response.body().string());
            }
        });
    }

    @ReactMethod
    public void uploadProgress(String url, ReadableMap files, ReadableMap params, ReadableMap headers, Promise promise) {
        // Uploads with progress are handed to UploadTask, which receives the device event emitter
        // and the promise.
        UploadTask task = new UploadTask(
                url,
                files,
                params,
                headers,
                this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class),
                promise
        );
        task.execute();
    }



    public String getMimeType(File file) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The lookup uses the extension of the file name, so "photo.jpg" looks up "jpg".
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        return mimeType == null ? "application/octet-stream" : mimeType;//未知类型按二进制上传
    }

    @ReactMethod
    public void openFile(String path, Promise promise) {
        path = path.replaceAll("file://","");
        File file = new File(path);
        if(!file.exists()) {
            // A missing file both shows a short toast and rejects the promise, so the user sees
            // the failure even if JavaScript ignores the rejection.
            Toast.makeText(this.getReactApplicationContext(), "打开失败，原因：文件已经被移动或者删除", Toast.LENGTH_SHORT).show();
            promise.reject("打开失败", "文件已经被移动或者删除");
            return;
        }
        // The extension is everything after the last dot in the whole path, so "/a/b.pdf" gives
        // "pdf"; with no dot it stays empty and the lookup returns null.
        int typeIndex = path.lastIndexOf('.');
        String type = "";
        if(typeIndex != -1)
            type = path.substring(typeIndex + 1);

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(type);
        if(mimeType == null)
            mimeType = "*/*";
        Intent intent = generateCommonIntent(path, mimeType);
        // Checks that some activity can handle the intent, since startActivity with no match would
        // throw.
        if (intent.resolveActivity(this.getReactApplicationContext().getPackageManager()) != null) {
            this.getReactApplicationContext().startActivity(intent);
            promise.resolve("打开文件成功");
        } else {
            Toast.makeText(this.getReactApplicationContext(), "打开文件失败, 没有应用程序可以打开该文件", Toast.LENGTH_SHORT).show();
            promise.reject("打开文件失败", "没有应用程序可以打开该文件");
        }
    }

    /**
     * 生成默认打开文件Intent
     */
    private Intent generateCommonIntent(String path, String mimeType) {
        Intent commonIntent = new Intent();
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        commonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        commonIntent.setAction(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri uri = getUri(commonIntent, file);
        commonIntent.setDataAndType(uri, mimeType);
        return commonIntent;
    }

    private Uri getUri(Intent intent, File file) {
        return Uri.fromFile(file);
    }
}
