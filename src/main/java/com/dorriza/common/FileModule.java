/*
 * A React Native bridge module, exposed to JavaScript as "File", that checks, deletes, moves and
 * hashes files in the app's private files directory, opens a file in another app, downloads files
 * and uploads them as multipart forms. The existence, delete, move and hash calls pass the JS path
 * through fileInHome, which joins it onto the files directory and refuses any result whose
 * canonical form lies outside that directory. A refused or missing path is answered by resolving
 * false or null, not by rejecting. Download progress goes out as device events named by an id the
 * promise returns first. Plain uploads share one OkHttpClient, while progress uploads are handed
 * to UploadTask.
 */
package com.dorriza.common;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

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
   * One client shared by every upload call, so its connection pool and dispatcher threads are
   * reused across requests.
   */
  OkHttpClient client = new OkHttpClient();

  public FileModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.File.
    return "File";
  }

  /**
   * The path is joined by string concatenation, not as a child path, so it must begin with a
   * separator: "/a.txt" gives ".../files/a.txt", but "a.txt" gives ".../filesa.txt", which lies
   * outside home and returns null. Canonicalising resolves ".." and symlinks, so "/../x" also
   * returns null. An empty path yields the home directory itself. If canonicalisation fails, the
   * IOException is printed and null is returned.
   */
  private File fileInHome(String relativePath) {
    File home = getReactApplicationContext().getFilesDir();
    File file = new File(home.getAbsolutePath() + relativePath);
    try {
      String base = home.getCanonicalPath();
      String target = file.getCanonicalPath();
      // The trailing separator in the prefix test stops a sibling such as ".../files2/x" from
      // passing as inside ".../files".
      if (target.equals(base) || target.startsWith(base + File.separator)) {
        return file;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  @ReactMethod
  public void isExist(final String filePath, Promise promise) {
    File file = fileInHome(filePath);
    // A refused path and a missing file both resolve false, so this call never rejects.
    if (file != null && file.exists()) {
      promise.resolve(true);
    } else {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void deleteFile(final String filePath, Promise promise) {
    File file = fileInHome(filePath);
    if (file != null && file.exists()) {
      // Resolves with the result of File.delete(), which is false for a non-empty directory or a
      // failed delete.
      promise.resolve(file.delete());
    } else {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void moveFile(final String srcPath, final String destPath, Promise promise) {
    File srcF = fileInHome(srcPath);
    File destF = fileInHome(destPath);
    // Both ends must resolve inside home, and the source must exist. Otherwise the call resolves
    // false.
    if (srcF == null || destF == null || !srcF.exists()) {
      promise.resolve(false);
    } else {
      // renameTo reports failure by returning false, for example when the destination's parent
      // directory is missing, and that boolean becomes the promise result.
      promise.resolve(srcF.renameTo(destF));
    }
  }

  @ReactMethod
  public void md5(final String filePath, Promise promise) {
    File file = fileInHome(filePath);
    // Resolves null for a refused or missing path. getFileMD5 also yields null for a directory or
    // a read error.
    if (file == null || !file.exists()) {
      promise.resolve(null);
    } else {
      promise.resolve(getFileMD5(file));
    }
  }

  @ReactMethod
  public void sha1(final String filePath, Promise promise) {
    File file = fileInHome(filePath);
    if (file == null || !file.exists()) {
      promise.resolve(null);
    } else {
      // Unlike md5, a read failure here rejects the promise instead of resolving null.
      try {
        promise.resolve(sha1(file));
      } catch (IOException e) {
        promise.reject(e);
      }
    }
  }

  /**
   * The path is taken as an absolute path as given, not joined onto the files directory.
   */
  @ReactMethod
  public void openFile(final String path, Promise promise) {
    String extension = "";
    int i = path.lastIndexOf('.');
    if (i != -1) {
      extension = path.substring(i + 1);
    }
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    if(type == null) {
      type = "*/*";
    }
    Intent openFileIntent = new Intent();
    // NEW_TASK is required because the activity is started from the application context rather
    // than from an Activity.
    openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    openFileIntent.setAction(Intent.ACTION_VIEW);
    openFileIntent.setDataAndType(Uri.fromFile(new File(path)), type);
    // Checking for a handler first avoids ActivityNotFoundException. With no matching app, the
    // promise is rejected with code "OpenFileError".
    if (openFileIntent.resolveActivity(getReactApplicationContext().getPackageManager()) != null) {
      getReactApplicationContext().startActivity(openFileIntent);
      promise.resolve("Open File Success!");
    } else {
      promise.reject("OpenFileError", "No App Can Open the File!");
    }
  }

  @ReactMethod
  public void downloadFile(String url, final String path, final Promise promise) {
    final String absolutePath = path;
    final ReactContext reactContext = getReactApplicationContext();
    final String eventId = "filedownload_" + System.currentTimeMillis();
    // The promise resolves with the event name before any transfer starts, so JS must subscribe to
    // that name to learn the outcome.
    promise.resolve(eventId);
    // Events carry a "message" field: "downloading" with total and complete counts, "error" with
    // no other field, or "complete" with the file's uppercase SHA-1.
    Progress progress = new Progress() {
      @Override
      public void progress(int total, int complete) {
        WritableMap params = Arguments.createMap();
        params.putString("message", "downloading");
        params.putInt("total", total);
        params.putInt("complete", complete);
        sendEvent(reactContext, eventId, params);
      }

      @Override
      public void handleError(String message) {
        WritableMap ret = Arguments.createMap();
        ret.putString("message", "error");
        sendEvent(getReactApplicationContext(), eventId, ret);
      }

      @Override
      public void handleComplete() {
        WritableMap ret = Arguments.createMap();
        ret.putString("message", "complete");
        try {
          // If hashing the finished file throws, the exception is only printed and no completion
          // event is sent.
          ret.putString("sha1", sha1(new File(absolutePath)));
          sendEvent(getReactApplicationContext(), eventId, ret);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    };
    DownloadUtils.download(url, absolutePath, progress);
  }

  /**
   * Emits through RCTDeviceEventEmitter. JS receives the event with
   * DeviceEventEmitter.addListener(eventName, ...).
   */
  private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  /**
   * Returns null for anything that is not a regular file, and for any exception while opening or
   * reading it. The file is read in 1 KB chunks.
   */
  public static String getFileMD5(File file) {
    String ret = null;
    if (!file.isFile()) {
      return ret;
    }
    MessageDigest digest;
    FileInputStream in;
    byte buffer[] = new byte[1024];
    int len;
    try {
      digest = MessageDigest.getInstance("MD5");
      in = new FileInputStream(file);
      while ((len = in.read(buffer, 0, 1024)) != -1) {
        digest.update(buffer, 0, len);
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    // Signum 1 makes the digest a positive number, and %032x left-pads with zeros, so a digest
    // starting with byte 0x0a prints as "0a..." and always gives 32 lowercase hex digits.
    BigInteger bigInt = new BigInteger(1, digest.digest());
    return String.format("%032x", bigInt);
  }

  /**
   * Maps each file's getPath() to its MD5 and returns null if dir is not a directory. With
   * listChild false, subdirectories reach getFileMD5, get null and are left out. With listChild
   * true, their entries are merged in recursively.
   */
  public static Map<String, String> getDirMD5(File dir, boolean listChild) {
    if (!dir.isDirectory()) {
      return null;
    }
    Map<String, String> map = new HashMap<String, String>();
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory() && listChild) {
        map.putAll(getDirMD5(file, listChild));
      } else {
        String md5 = getFileMD5(file);
        if (md5 != null) {
          map.put(file.getPath(), md5);
        }
      }
    }
    return map;
  }

  /**
   * Reads in 1 MB chunks and returns 40 uppercase hex digits, whereas getFileMD5 returns
   * lowercase. Open or read failures propagate as IOException.
   */
  public static String sha1(File file) throws IOException {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("sha-1");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    FileInputStream is = new FileInputStream(file);
    byte[] buffer = new byte[1024 * 1024];
    int len;
    while((len = is.read(buffer)) != -1){
      md.update(buffer, 0, len);
    }
    StringBuffer buf = new StringBuffer();
    String hex = "0123456789ABCDEF";
    byte[] digest = md.digest();
    int bit;
    for (byte b : digest) {
      // Masking before the shift keeps a negative byte's sign bits out: 0xA5 gives high nibble 10
      // ('A') and low nibble 5, so it prints "A5".
      bit = (b & 0xf0) >> 4;
      buf.append(hex.charAt(bit));
      bit = b & 0x0f;
      buf.append(hex.charAt(bit));
    }
    is.close();
    return buf.toString();
  }

  /**
   * files maps form field names to absolute paths, and others maps field names to text values.
   * Both become parts of one multipart/form-data POST. The call runs asynchronously on OkHttp's
   * threads.
   */
  @ReactMethod
  public void upload(ReadableMap files, ReadableMap others, String url, ReadableMap headers, final Promise promise) {
    ReadableMapKeySetIterator it = files.keySetIterator();
    MultipartBody.Builder rqbBuilder = new MultipartBody.Builder();
    rqbBuilder.setType(MultipartBody.FORM);
    while (it.hasNextKey()) {
      String key = it.nextKey();
      String path = files.getString(key);
      File file = new File(path);
      // Paths that do not exist are skipped without error, so the request may carry fewer file
      // parts than were passed.
      if (!file.exists()) {
        continue;
      }
      MediaType mediaType = MediaType.parse(getMimeType(file));
      rqbBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
    }

    it = others.keySetIterator();
    while (it.hasNextKey()) {
      String key = it.nextKey();
      String value = others.getString(key);
      rqbBuilder.addFormDataPart(key, value);
    }

    RequestBody requestBody = rqbBuilder.build();
    Request.Builder requestBuilder = new Request.Builder();
    it = headers.keySetIterator();
    while (it.hasNextKey()) {
      String key = it.nextKey();
      requestBuilder.addHeader(key, headers.getString(key));
    }
    Request request = requestBuilder.url(url).post(requestBody).build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Rejects only on transport failure such as no connection or a timeout.
        promise.reject(e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // OkHttp calls onResponse for any HTTP status, so a 4xx or 5xx body resolves just like a
        // success.
        promise.resolve(response.body().string());
      }
    });
  }

  @ReactMethod
  public void uploadProgress(String url, ReadableMap files, ReadableMap params, ReadableMap headers, final Promise promise) {
    // Everything, including the device event emitter and the promise, is handed to UploadTask,
    // which does the progress reporting and settles the promise.
    new UploadTask(url, files, params, headers, getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class), promise).execute();
  }

  public String getMimeType(File file) {
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
    // Unknown or missing extensions fall back to application/octet-stream.
    return mimeType == null ? "application/octet-stream" : mimeType;
  }
}
