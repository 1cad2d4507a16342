/*
 * Records microphone audio to a file for JavaScript under the name "RecordSound". startRecord
 * prepares the folder, discards any running MediaRecorder and starts a new one; stopRecord stops
 * and releases it. The one mRecorder field holds the active recorder, so only one recording exists
 * at a time.
 */
package com.dorriza.modules;

import android.media.MediaRecorder;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class RecordSoundModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "RecordModule";

    /**
     * Set by startRecord and cleared by stopRecord on both success and failure.
     */
    private MediaRecorder mRecorder = null;

    public RecordSoundModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RecordSound";
    }

    @ReactMethod
    public void startRecord(String filename, Promise promise) {
        File voiceFile = new File(filename);
        if (!voiceFile.getParentFile().exists()) {
            voiceFile.getParentFile().mkdirs();
        }

        // Starting while already recording ends the earlier recorder before replacing it.
        if(mRecorder != null){
            mRecorder.stop();
            mRecorder.release();
        }

        // The setters run in the order MediaRecorder requires before prepare: source, output
        // format, file, then encoder; the result is mono AAC at 8000 bits per second inside
        // MPEG-4.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioChannels(1);
        mRecorder.setOutputFile(filename);
        mRecorder.setAudioEncodingBitRate(8000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
            mRecorder.start();
            if (mRecorder == null) {
                promise.reject("error","录音时间太短");
            } else {
                promise.resolve("success");
            }
        } catch (Exception e) {
            // A failure in prepare or start is reported with a message pointing to a possibly
            // denied recording permission.
            promise.reject("error","录音失败，可能应用的录音权限被禁止，请到系统设置中授权");
        }

    }

    @ReactMethod
    public void stopRecord(Promise res) {

        // If stop throws, for example when called too soon after start, the field is still reset,
        // so later calls start from a clean state, and the promise is rejected with "record".
        try {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                res.resolve("success");
            } else {
                res.reject("record", "没有正在进行的录音");
            }
        } catch (Exception e) {
            mRecorder = null;
            res.reject("record","error");
        }
    }

}
