/*
 * Records microphone audio into the app's external cache directory through one shared
 * MediaRecorder held in static fields. An instance built from an Activity supplies the context and
 * a fresh recorder. startRecording checks for a microphone and the RECORD_AUDIO permission, then
 * configures and starts the recorder; stopRecording stops it and returns the file path.
 * isMediaRecorderAvailable works as a busy flag: it is false while a recording runs and goes back
 * to true on stop or on any failure. Other helpers list the cached files as absolute paths and
 * read a file's duration in whole seconds.
 */
package com.ixrevik.android.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import java.io.IOException;

public class AudioRecordingManager {

    private final static String LOG_TAG = "RecordingLogs :";
    /**
     * Absolute path of the last recording started, set by startRecording and returned by
     * stopRecording.
     */
    public static String mediaFileName = null;


    /**
     * True when no recording is running. startRecording refuses to start while it is false.
     */
    public static boolean isMediaRecorderAvailable = true;
    /**
     * Refreshed on every startRecording call. stopRecording only stops the recorder while it is
     * true.
     */
    public static boolean isRecordingPermissionGranteed = true;

    public static Activity mActivity;
    public static MediaRecorder mediaRecorder;


    /**
     * This must run before any static method is called. Each call releases the shared recorder
     * and replaces it.
     */
    public AudioRecordingManager(Activity activity) {
        mActivity = activity;
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
    }

    public static boolean isMicPresent() {
        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            return true;
        } else {
            return false;
        }
    }

    public static void startRecording(String fileName) {

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            isRecordingPermissionGranteed = false;
        } else {
            isRecordingPermissionGranteed = true;
        }

        // Returns silently when a recording is already running, there is no microphone, or
        // permission is missing. The caller learns which case applied only from the flags.
        if (!isMediaRecorderAvailable || !isMicPresent() || !isRecordingPermissionGranteed) {
            return;
        }

        // Marked busy before configuration, so a second call made during setup stops at the guard
        // above.
        isMediaRecorderAvailable = false;

        // MediaRecorder needs the source, then the format, then the file and encoder, all before
        // prepare. Calls out of that order throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        // For example, fileName "take1.m4a" becomes "<external cache dir>/take1.m4a".
        mediaFileName = mActivity.getExternalCacheDir().getAbsolutePath() + "/" + fileName;
        mediaRecorder.setOutputFile(mediaFileName);

        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            // reset returns the recorder to its idle state so the next start can configure it
            // again.
            mediaRecorder.reset();
            isMediaRecorderAvailable = true;
        }

    }

    /**
     * Returns the finished file's path. It returns "" when nothing is recording, when permission
     * was missing at the last start, or when stop throws, for example if it is called right after
     * start with no audio captured.
     */
    public static String stopRecording() {

        try {
            if (!isMediaRecorderAvailable && isRecordingPermissionGranteed) {
                mediaRecorder.stop();
                isMediaRecorderAvailable = true;
                return mediaFileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.reset();
            isMediaRecorderAvailable = true;
            return "";
        }
        return "";
    }

    /**
     * The permission request is asynchronous, so the cache directory is listed whether or not it
     * is granted. Each name is prefixed with the directory path, so "a.3gp" becomes "<cache
     * dir>/a.3gp".
     */
    public static String[] getRecordingList() {
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    0);
        }
        String[] fileNames = mActivity.getExternalCacheDir().list();
        String cacheDirPath = mActivity.getExternalCacheDir().getAbsolutePath();

        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = cacheDirPath + "/" + fileNames[i];
        }

        return fileNames;

    }

    public static String getAudioDuration(String fPath) {
        Uri uri = Uri.parse(fPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mActivity.getApplicationContext(), uri);
        // The duration metadata is in milliseconds.
        int millis = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // release() is declared to throw IOException, so it needs this catch. A failure here
            // is only logged.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Integer division truncates, so 2750 ms gives "2".
        int seconds = millis / 1000;
        return Integer.toString(seconds);
    }

}
