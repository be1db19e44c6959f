/*
 * Tests the static helpers of Utilities under Robolectric and checks each effect through a shadow
 * or a stub. It reads the Firebase stubs' log lines, started intents, toasts, vibrator and media
 * player state. Utilities holds its activity, tracker and flags statically, so setUp gives it a
 * fresh activity and the shared analytics stub before every test. Tests read log lines in the
 * order they were written, so the call order inside each test matters.
 */
package com.ixrevik.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utilities.initAppActivity(activity);
        Utilities.initAppTracker(FirebaseAnalytics.getInstance(activity));
        // Static, so it is reset to false before each test rather than inherited from the one
        // before.
        Utilities.isWriteExternalStoragePermissionGranted = false;
    }

    /**
     * Collects only the message texts logged under tag, in logging order, so assertions can
     * compare plain lists.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void guidGivesANewUuidEachCall() {
        String first = Utilities.guid();
        // Parsing and reprinting yields the same string only for a UUID already in canonical form.
        assertEquals(first, UUID.fromString(first).toString());
        assertNotEquals(first, Utilities.guid());
    }

    @Test
    public void logScreenReachesTheTrackerOnlyOnceItIsSet() {
        // With the tracker cleared, logScreen must log nothing, though the stub would log any call
        // it received.
        Utilities.initAppTracker(null);
        Utilities.logScreen("Menu");
        assertTrue(logs("FirebaseAnalytics").isEmpty());

        Utilities.initAppTracker(FirebaseAnalytics.getInstance(activity));
        Utilities.logScreen("Menu");
        // The stub writes "setCurrentScreen <name> <override>", so the null shows that logScreen
        // passes no screen class.
        assertEquals(List.of("setCurrentScreen Menu null"), logs("FirebaseAnalytics"));
    }

    @Test
    public void vibrateDeviceVibratesForTheGivenTime() {
        Utilities.vibrateDevice(300);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void moveFileToPicturesSavesACachedPaintingToTheGallery() throws Exception {
        // The source must be a real PNG under files/paintings_cached_images in the data dir,
        // because the saved copy is decoded below.
        File cached = new File(activity.getApplicationInfo().dataDir + "/files/paintings_cached_images/p.png");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File picDir = new File(Environment.getExternalStorageDirectory(), "Ixrevik");

        // Without the grant, nothing is written and the write permission is requested instead.
        Utilities.moveFileToPictures("p.png");
        assertFalse(picDir.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty name writes nothing even with the grant.
        Utilities.moveFileToPictures("");
        assertFalse(picDir.exists());

        Utilities.moveFileToPictures("p.png");
        File[] saved = picDir.listFiles();
        assertEquals(1, saved.length);
        // The saved name is gs_, digits and .png, for example gs_1234.png, and a width of 4 shows
        // the image survived the copy.
        assertTrue(saved[0].getName().matches("gs_\\d+\\.png"));
        assertEquals(4, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertEquals("Well done, Image saved to gallery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writePermissionIsRequestedUntilGranted() {
        // Denied: it returns false and asks for the permission; after the grant it returns true.
        assertFalse(Utilities.checkAndRequestWriteExternalStoragePermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Utilities.checkAndRequestWriteExternalStoragePermission());
    }

    @Test
    public void analyticsCallsReachTheTracker() {
        Utilities.setUserProperty("level", "7");
        HashMap<String, String> params = new HashMap<>();
        params.put("score", "42");
        params.put("ratio", "4.2");
        params.put("note", "");
        Utilities.sendFBAEvent("finish", params);
        // The quiz overloads fill eventName, sourceQuiz and targetQuiz. The two-string form logs
        // twice, as view_item and under its own id, each time with the second string as both
        // item_name and content_type.
        Utilities.logEvent("quiz_move", "Move", "Quiz1", "Quiz2");
        Utilities.logEvent("quiz_open", "Open", "Quiz2");
        Utilities.logEvent("item7", "Hat");

        // Lines follow call order, and the stub sorts keys within a line. score=42 is unquoted
        // while "4.2" and "" are quoted, so sendFBAEvent stores whole-number strings as numbers
        // and keeps other values as strings.
        assertEquals(List.of(
                "setUserProperty level=7",
                "logEvent finish note=\"\" ratio=\"4.2\" score=42",
                "logEvent quiz_move eventName=\"Move\" sourceQuiz=\"Quiz1\" targetQuiz=\"Quiz2\"",
                "logEvent quiz_open eventName=\"Open\" targetQuiz=\"Quiz2\"",
                "logEvent view_item content_type=\"Hat\" item_id=\"item7\" item_name=\"Hat\"",
                "logEvent item7 content_type=\"Hat\" item_id=\"item7\" item_name=\"Hat\""),
                logs("FirebaseAnalytics"));
    }

    @Test
    public void remoteConfigGivesTheHeldValueOrEmpty() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("welcome", "Hi"));
        assertEquals("Hi", Utilities.getStringFromFirebaseRemoteConfig("welcome"));
        // A key with no value gives the empty string, not null.
        assertEquals("", Utilities.getStringFromFirebaseRemoteConfig("unknown"));
    }

    @Test
    public void topicSubscriptionsAreLogged() {
        Utilities.subscribeToTopicForNotifications("news");
        Utilities.subscribeToTopicForNotifications("bad topic");
        // Subscription outcomes are logged from task callbacks on the main looper, which must run
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // "news" succeeds; "bad topic" contains a space, which the stub rejects.
        assertEquals(List.of("Successfully Subscribed to news", "Subscription Failed for bad topic"),
                logs(Utilities.TAG));

        Utilities.unsubscribeToTopicForNotifications("news");
        // The stub logs its whole topic set after each change: [news] after the subscribe, []
        // after the unsubscribe. The failed topic was never added.
        assertEquals(List.of("topics [news]", "topics []"), logs("FirebaseMessaging"));
    }

    @Test
    public void appFacts() throws Exception {
        Utilities.saveReferrerParams("utm_source=store");
        assertEquals(List.of("UtilitiesLog Referer is: utm_source=store"), logs(Utilities.TAG));

        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // Language and country are joined with a hyphen; a locale with no country gives "en-"
            // with nothing after the hyphen.
            assertEquals("en-US", Utilities.getCountry());
            Locale.setDefault(new Locale("en"));
            assertEquals("en-", Utilities.getCountry());
        } finally {
            Locale.setDefault(saved);
        }

        // A missing gsInstallData file gives the empty string.
        assertEquals("", Utilities.getInstallData(activity));
        try (FileOutputStream out = activity.openFileOutput("gsInstallData", Context.MODE_PRIVATE)) {
            out.write("source=ads\ncampaign=7\n".getBytes());
        }
        // Lines are joined with their newlines dropped, so "source=ads\ncampaign=7\n" becomes
        // "source=adscampaign=7".
        assertEquals("source=ads" + "campaign=7", Utilities.getInstallData(activity));

        // Compared against today's date rather than a fixed answer, so the test holds on any day.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1, Utilities.isFirstDayOfTheMonth());

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.5.1";
        assertEquals("2.5.1", Utilities.getAppVersion());
    }

    @Test
    public void isNetworkConnectedFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utilities.isNetworkConnected());
        // No active network counts as disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Utilities.isNetworkConnected());
    }

    @Test
    public void shareOnSocialMediaOpensAChooserForTheMessage() {
        // The third argument becomes the chooser title. The shared text is that message, a blank
        // line, the subject, a blank line, then the store link built from the package name.
        Utilities.shareOnSocialMedia("com.example.game", "Try this quiz", "I scored 9");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("I scored 9", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Try this quiz", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 9\n\nTry this quiz\n\nhttps://play.google.com/store/apps/details?id=com.example.game",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loopingAudioPlaysPausesResumesAndStops() {
        String path = "/sdcard/loop.m4a";
        // Registers a 1000 ms file at this path so the shadow player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> created = new ArrayList<>();
        // Captures the MediaPlayer created inside LoopMediaPlayer so its position can be read
        // directly.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));

        Utilities.createLoopMediaPayer(path);
        MediaPlayer player = created.get(0);
        Utilities.playAudio();
        // 2300 ms of looping playback on a 1000 ms file wraps twice and lands at 2300 - 2000 =
        // 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertTrue(Utilities.loopMediaPlayer.isPlaying());
        assertEquals(300, player.getCurrentPosition());

        Utilities.pauseAudio();
        assertFalse(Utilities.loopMediaPlayer.isPlaying());
        // The position is frozen during the 500 ms pause; 100 ms after the resume it is 300 + 100
        // = 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Utilities.resumeAudio();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Utilities.loopMediaPlayer.isPlaying());
        assertEquals(400, player.getCurrentPosition());

        Utilities.stopAudio();
        // stopAudio ends the player and clears the field, so a later playAudio does nothing and
        // the field stays null.
        assertNull(Utilities.loopMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Utilities.playAudio();
        assertNull(Utilities.loopMediaPlayer);
    }
}
