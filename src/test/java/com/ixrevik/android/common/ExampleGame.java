/*
 * Runs the library once the way a game would, under Robolectric, and prints what it returns. It
 * wires Utilities to an activity, its context and the analytics stub, builds the recording
 * manager, and grants the microphone. It then calls the helpers in turn. ShadowLog.stream is
 * pointed at System.out first, so the stubs' log lines appear among the printed results.
 */
package com.ixrevik.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * The example: it plays the part of the game that loads this library (the engine is not rebuilt,
 * and Robolectric stands for the device), and prints what the library gives back. It asserts
 * nothing. Start it with: mvn -B -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utilities.initAppActivity(activity);
        Utilities.initAppContaxt(activity.getApplicationContext());
        Utilities.initAppTracker(FirebaseAnalytics.getInstance(activity));
        new AudioRecordingManager(activity);
        // The device has a microphone, and the player grants it when asked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The remote config stub answers only with values put in as defaults, so the welcome_text
        // printed below is this one.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("welcome_text", "Welcome back!"));

        System.out.println("country: " + Utilities.getCountry());
        System.out.println("guid: " + Utilities.guid());
        Utilities.logEvent("quiz_open", "Open", "Quiz2");
        System.out.println("welcome_text: " + Utilities.getStringFromFirebaseRemoteConfig("welcome_text"));

        AudioRecordingManager.startRecording("take1.m4a");
        // The path returned lies under the external cache dir, and the file is created by hand so
        // the listing below includes it.
        String recording = AudioRecordingManager.stopRecording();
        System.out.println("recorded: " + recording);
        // A device's recorder writes the file; Robolectric's does not, so the example does.
        new File(recording).createNewFile();
        System.out.println("recordings: " + Arrays.toString(AudioRecordingManager.getRecordingList()));
    }
}
