/*
 * Static helper hub that keeps the current Activity, a Context, the analytics tracker and a
 * looping media player in static fields for the other calls to read. initAppActivity,
 * initAppContaxt and initAppTracker must run before the helpers that use those fields. The
 * logEvent overloads and logScreen skip silently when no tracker is set, while setUserProperty and
 * sendFBAEvent need it set. The other helpers export cached paintings to the gallery, request
 * write-storage permission, read remote config, manage topic subscriptions, read an install-data
 * file, report locale, version and connectivity, start a share chooser and control audio playback.
 */
package com.ixrevik.android.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Utilities {

    public static final String TAG = "Utilitiestag";
    public static FirebaseAnalytics firebaseAnalytics = null;
    public static Activity appActivity = null;
    public static Context appContext = null;
    /**
     * Created by createLoopMediaPayer and cleared by stopAudio. Every playback control does
     * nothing while it is null.
     */
    public static LoopMediaPlayer loopMediaPlayer;
    /**
     * Caches a granted result, so once it is true the permission check is skipped.
     */
    public static boolean isWriteExternalStoragePermissionGranted = false;

    public static String guid() {
        // Random UUID in its 36-character hyphenated string form.
        return UUID.randomUUID().toString();
    }

    public static void logScreen(final String screen) {
        if (firebaseAnalytics != null) {
            // Posted to the UI thread because FirebaseAnalytics.setCurrentScreen must be called on
            // the main thread.
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firebaseAnalytics.setCurrentScreen(appActivity, screen, null);
                }
            });
        }
    }

    public static void vibrateDevice(int milliseconds) {
        Log.d(TAG, "VibrationLog Utility::vibrateDevice");
        // One-shot vibration lasting the given number of milliseconds.
        Vibrator vibrator = (Vibrator) appActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }


    /**
     * Copies a cached painting into a "Ixrevik" folder on external storage as a PNG and
     * registers it with the gallery. It does nothing when fName is empty or write permission is
     * not yet granted. Any exception is logged and swallowed, including the one raised when the
     * source file cannot be decoded.
     */
    public static void moveFileToPictures(String fName) {
        Log.d(TAG, "moveFileToPictures");
        try {
            if (checkAndRequestWriteExternalStoragePermission() && !"".equals(fName)) {
                String ext = ".png";
                Context context = appActivity.getApplicationContext();
                // The source file is read from a folder inside the app's private data directory.
                String fPath = context.getApplicationInfo().dataDir + "/files/paintings_cached_images/" + fName;

                    String folder = Environment.getExternalStorageDirectory().toString();
                    File picDir = new File(folder + "/Ixrevik");
                    if (!picDir.exists()) {
                        picDir.mkdirs();
                    }

                    // The name is "gs_" plus the current time in milliseconds, so each export
                    // makes a new file and earlier ones are kept.
                    File newFile = new File(picDir, "gs_" + System.currentTimeMillis() + ext);
                    Bitmap bm = BitmapFactory.decodeFile(fPath);
                    // A missing or undecodable source returns here, before the output stream
                    // opens, so no empty PNG is written.
                    if (bm == null) {
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(newFile);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    // insertImage adds the image to MediaStore and returns its URI string, or null
                    // on failure. The toast is shown only on success and is posted to the UI
                    // thread.
                    String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), newFile.getAbsolutePath(),
                            newFile.getName(), newFile.getName());
                    if (url != null) {
                        appActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(appActivity, "Well done, Image saved to gallery.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
        } catch (Exception e) {
            Log.d(TAG, "Exception handled");
        }
    }

    /**
     * Returns true only once the permission is granted. A first call without the permission starts
     * the system request and returns false. The user's answer reaches the Activity's
     * onRequestPermissionsResult rather than this method, so a later call has to check again.
     */
    public static boolean checkAndRequestWriteExternalStoragePermission() {

        if (isWriteExternalStoragePermissionGranted)
            return isWriteExternalStoragePermissionGranted;

        if (ContextCompat.checkSelfPermission(appActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(appActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        else
            isWriteExternalStoragePermissionGranted = true;
        return isWriteExternalStoragePermissionGranted;
    }

    public static void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
        Log.d("UserProperty:", name + ": " + value);
    }

    /**
     * Values that parse as a long are stored as longs and the rest as strings. For example,
     * {"score":"42","level":"easy"} becomes score=42L and level="easy", while "4.5" stays a
     * string.
     */
    public static void sendFBAEvent(String eventName, HashMap<String, String> paramMap) {
        Iterator<Map.Entry<String, String>> iterator = paramMap.entrySet().iterator();
        Bundle params = new Bundle();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String k = entry.getKey();
            String v = entry.getValue();

            try {
                long val = Long.parseLong(v);
                params.putLong(k, val); //FBA Event Map
            } catch (NumberFormatException e) {
                params.putString(k, v); //FBA Event Map
            }
        }
        firebaseAnalytics.logEvent(eventName, params); //FBA Event Map
    }

    public static void logEvent(String event, String eventName, final String sourceQuiz, String targetQuiz) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("eventName", eventName);
            params.putString("sourceQuiz", sourceQuiz);
            params.putString("targetQuiz", targetQuiz);
            firebaseAnalytics.logEvent(event, params);
        }
    }

    public static void logEvent(String event, String eventName, String targetQuiz) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("eventName", eventName);
            params.putString("targetQuiz", targetQuiz);
            firebaseAnalytics.logEvent(event, params);
        }
    }

    /**
     * The same bundle is logged twice: once as the standard view_item event and once under an
     * event named by itemId. content_type repeats itemName.
     */
    public static void logEvent(String itemId, String itemName) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("item_id", itemId);
            params.putString("item_name", itemName);
            params.putString("content_type", itemName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            firebaseAnalytics.logEvent(itemId, params);
        }
    }

    /**
     * Returns the active remote-config value. Remote config gives "" for a key it does not know.
     */
    public static String getStringFromFirebaseRemoteConfig(String key) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig.getString(key);
    }

    public static void initAppTracker(FirebaseAnalytics tracker) {
        firebaseAnalytics = tracker;
    }

    /**
     * The topic is captured by the listener, which only logs whether the subscription succeeded.
     */
    public static void subscribeToTopicForNotifications(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "Successfully Subscribed to " + topic;
                        if (!task.isSuccessful()) {
                            msg = "Subscription Failed for " + topic;
                        }
                        Log.d(TAG, msg);
                    }
                });
    }

    public static void unsubscribeToTopicForNotifications(String topic) {
        // The returned Task is ignored, so success or failure is never observed.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static void initAppActivity(Activity activity) {
        appActivity = activity;
    }


    public static void initAppContaxt(Context context) {
        appContext = context;
    }

    public static void saveReferrerParams(final String referrerText) {
        Log.d(TAG, "UtilitiesLog Referer is: " + referrerText);
    }

    /**
     * Language and country joined by a hyphen, for example "en-US". A locale with no country gives
     * "en-".
     */
    public static String getCountry() {
        Locale locale = Locale.getDefault();
        if (locale != null)
            return locale.getLanguage() + "-" + locale.getCountry();
        else
            return "";
    }

    /**
     * Reads the internal file line by line and joins the lines without separators, so "a\nb"
     * becomes "ab". A missing or unreadable file leaves the result "".
     */
    public static String getInstallData(Context context) {
        String ret = "";
        try {
            String fName = "gsInstallData";
            InputStream inputStream = context.openFileInput(fName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "gsInstallData not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }
        return ret;
    }

    public static boolean isFirstDayOfTheMonth() {
        // Uses the device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return (day == 1);
    }

    public static String getAppVersion() {
        // Fallback returned when the package lookup throws.
        String ver = "0.0.0.0";
        try {
            ver = appActivity.getPackageManager().getPackageInfo(appActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("Util::getAppVersion", "Couldn't fetch version name");
            Log.d("Utils::getAppVersion", "Ex::AppVersion: " + ver);
        }
        Log.d("Utils::getAppVersion", "Ret::AppVersion: " + ver);
        return ver;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) appActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports that it is connected.
        return (activeNetwork != null &&
                activeNetwork.isConnected());
    }

    public static void shareOnSocialMedia(String packageName, String spokenText, String screenText) {
        String shareBody = "https://play.google.com/store/apps/details?id=" + packageName;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The shared text is screenText, a blank line, spokenText, a blank line, then the store
        // link built from packageName. spokenText is the subject and screenText is the chooser
        // title.
        shareBody = screenText + "\n\n" + spokenText + "\n\n" + shareBody;
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, spokenText);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        appActivity.startActivity(Intent.createChooser(sharingIntent, screenText));
    }

    public static void createLoopMediaPayer(String fileName) {
        // Replaces the static reference that the playback controls below act on.
        loopMediaPlayer = LoopMediaPlayer.create(appActivity.getBaseContext(), fileName);
    }

    public static void playAudio() {
        // Skipped while already playing, so repeated calls do not restart the audio.
        if (loopMediaPlayer != null && !loopMediaPlayer.isPlaying()) {
            loopMediaPlayer.palyAudio();
        }
    }

    public static void stopAudio() {
        if (loopMediaPlayer != null) {
            loopMediaPlayer.stopAudio();
            // Clearing the reference means createLoopMediaPayer must run again before playAudio
            // has any effect.
            loopMediaPlayer = null;
        }
    }

    public static void pauseAudio() {
        if (loopMediaPlayer != null && loopMediaPlayer.isPlaying()) {
            loopMediaPlayer.pauseAudio();
        }
    }

    public static void resumeAudio() {
        // Only resumes a player that is not currently playing.
        if (loopMediaPlayer != null && !loopMediaPlayer.isPlaying()) {
            loopMediaPlayer.resumeAudio();
        }
    }

}
