/*
 * Sends files and text fields as one multipart POST for a React Native caller and reports how it
 * goes back to JavaScript. doInBackground builds the request, resolves the promise at once with
 * the job's id and byte total, then hands the call to OkHttp's queue and returns without waiting.
 * OkHttp later calls onFailure or onResponse, and ProgressRequestBody calls update as body bytes
 * are written. Each of these emits a device event carrying the same jobId, so JavaScript has to
 * match events to the id it got from the promise.
 */
package com.dorriza.common;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class UploadTask extends AsyncTask<Object,Object,Object> implements Callback,ProgressListener {

    private static final String TAG = "Upload File";
    /**
     * Shared by all instances; each constructor takes the current value and then increments it, so
     * ids run 0, 1, 2 within one process.
     */
    private static int currentJobId = 0;
    /**
     * Sum of the sizes of existing files only, without boundaries or text fields, so it can be
     * smaller than the total that update reports.
     */
    private int totalBytes = 0;
    private int writedBytes = 0;
    private String url;
    private ReadableMap files;
    private ReadableMap params;
    private ReadableMap headers;
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    private OkHttpClient client = new OkHttpClient();
    private int jobId;
    private Promise promise;

    public UploadTask(String url
            ,ReadableMap files
            ,ReadableMap params
            ,ReadableMap headers
            ,DeviceEventManagerModule.RCTDeviceEventEmitter emitter
            ,Promise promise){
        this.url = url;
        this.params = params;
        this.files = files;
        this.headers = headers;
        eventEmitter = emitter;
        jobId = currentJobId++;
        this.promise = promise;
    }

    @Override
    protected Object doInBackground(Object... params) {


        ReadableMapKeySetIterator iterator = files.keySetIterator();

        MultipartBody.Builder rqbBuilder = new MultipartBody.Builder();

        rqbBuilder.setType(MultipartBody.FORM);
        while (iterator.hasNextKey()){
            String key = iterator.nextKey();
            String path = files.getString(key);
            File file = new File(path);

            // Paths that do not exist are skipped silently; files of 1000 and 500 bytes plus one
            // missing path give totalBytes 1500.
            if(file.exists()){
                totalBytes += file.length();
                MediaType mediaType = MediaType.parse(getMimeType(file));
                rqbBuilder.addFormDataPart(key,file.getName(),
                        RequestBody.create(mediaType,file));
            }
        }

        iterator = this.params.keySetIterator();
        while (iterator.hasNextKey()){
            String key = iterator.nextKey();
            String value = this.params.getString(key);
            rqbBuilder.addFormDataPart(key,value);
        }

        RequestBody requestBody = rqbBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();

        //添加头部参数
        iterator = headers.keySetIterator();
        while (iterator.hasNextKey()){
            String key = iterator.nextKey();
            requestBuilder.addHeader(key,headers.getString(key));
        }

        //提示作业开始
        WritableMap jobInfo = Arguments.createMap();
        jobInfo.putBoolean("done",false);
        jobInfo.putInt("writedBytes",writedBytes);
        jobInfo.putInt("totalBytes",totalBytes);
        jobInfo.putInt("jobId",jobId);
        // The promise resolves before the call is queued, with writedBytes still 0, so completion
        // and errors reach JavaScript only as later events.
        promise.resolve(jobInfo);

        Request request = requestBuilder.url(url)
                .post(new ProgressRequestBody(requestBody,this))
                .build();

        // enqueue runs the call on OkHttp's threads, so the callbacks below run off this task's
        // thread.
        client.newCall(request).enqueue(this);

        return null;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("done",false);
        params.putInt("writedBytes",writedBytes);
        params.putInt("totalBytes",totalBytes);
        params.putString("error",e.getMessage());
        params.putInt("jobId",jobId);
        // On failure, done stays false and writedBytes shows how far the body got.
        eventEmitter.emit("uploadError",params);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        WritableMap params = Arguments.createMap();
        params.putBoolean("done",true);
        params.putInt("writedBytes",writedBytes);
        params.putInt("totalBytes",totalBytes);
        params.putInt("jobId",jobId);
        // onResponse runs for any HTTP status, so a server error also ends as uploadCompletion
        // with done true and its body read in full.
        params.putString("body",response.body().string());
        eventEmitter.emit("uploadCompletion",params);
    }

    @Override
    public void update(int bytesWrited, int totalBytes, boolean done) {
        writedBytes = bytesWrited;
        WritableMap params = Arguments.createMap();
        params.putBoolean("done",false);
        params.putInt("writedBytes",bytesWrited);
        params.putInt("totalBytes",totalBytes);
        params.putInt("jobId",jobId);
        eventEmitter.emit("uploadProgress",params);
    }
    /**
     * Looks the type up by the name's extension, so photo.jpg gives jpg and then image/jpeg.
     */
    public String getMimeType(File file){
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        return mimeType == null ? "application/octet-stream" : mimeType;//未知类型按二进制上传
    }

    public static class ProgressRequestBody extends RequestBody{

        private BufferedSink bufferedSink = null;
        private final RequestBody requestBody;
        private final ProgressListener progressListener;

        public ProgressRequestBody(RequestBody requestBody,ProgressListener progressListener){
            this.requestBody = requestBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            bufferedSink = Okio.buffer(sink(sink));//每次写入都包装本次的 sink

            requestBody.writeTo(bufferedSink);
            bufferedSink.flush();
        }

        /**
         * The counter lives in each new wrapper, so every writeTo call counts from zero again.
         */
        public Sink sink(Sink sink){
            return new ForwardingSink(sink){// 需要重写write
                private long byteUploadCount = 0L;
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    byteUploadCount += byteCount;
                    // Reports the running total after the bytes are passed on, against the wrapped
                    // body's length, both cast to int.
                    progressListener.update((int)byteUploadCount
                            ,(int)requestBody.contentLength()
                            ,byteCount == -1);
                }
            };
        }
    }
}
