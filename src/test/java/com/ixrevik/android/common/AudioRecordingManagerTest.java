/*
 * Drives the static AudioRecordingManager under Robolectric and reads results from the shadow
 * recorder, the activity's permission requests and returned paths. The manager's flags and
 * recorder are static, so setUp rebuilds the activity and resets them before every test. Each test
 * then grants or withholds RECORD_AUDIO and the microphone feature to steer startRecording and
 * stopRecording.
 */
package com.ixrevik.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both static flags are forced to true so each test starts from the same state, whatever
        // an earlier test left in them.
        AudioRecordingManager.isMediaRecorderAvailable = true;
        AudioRecordingManager.isRecordingPermissionGranteed = true;
        // Only construction is used here; the reference is dropped.
        new AudioRecordingManager(activity);
        // A microphone is present by default, and single tests switch it off to check the
        // fallback.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    @Test
    public void isMicPresentFollowsTheDeviceFeature() {
        assertTrue(AudioRecordingManager.isMicPresent());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        assertFalse(AudioRecordingManager.isMicPresent());
    }

    @Test
    public void stopRecordingGivesTheRecordedFileOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With nothing recorded yet, stopRecording gives an empty string rather than a path.
        assertEquals("", AudioRecordingManager.stopRecording());

        AudioRecordingManager.startRecording("take1.m4a");
        // The file lands in the activity's external cache dir, so "take1.m4a" becomes
        // "<cache>/take1.m4a".
        assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/take1.m4a",
                AudioRecordingManager.stopRecording());
        // A second stop gives empty again, so a finished recording's path is handed out only once.
        assertEquals("", AudioRecordingManager.stopRecording());
    }

    @Test
    public void startRecordingNeedsThePermissionAndTheMicrophone() {
        String path = activity.getExternalCacheDir().getAbsolutePath() + "/take1.m4a";
        AudioRecordingManager.startRecording("take1.m4a");
        // RECORD_AUDIO has not been granted at this point, so the recorder must not have reached
        // the recording state.
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(AudioRecordingManager.mediaRecorder).getState());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Permission granted but no microphone: nothing was started, so stop gives empty.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        AudioRecordingManager.startRecording("take1.m4a");
        assertEquals("", AudioRecordingManager.stopRecording());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        AudioRecordingManager.startRecording("take1.m4a");
        assertEquals(path, AudioRecordingManager.stopRecording());
    }

    @Test
    public void aFailedPrepareOrStopLeavesTheNextRecordingPossible() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Slot 0 counts prepare failures and slot 1 stop failures, each starting at 1. With
        // post-decrement, the first call sees 1 > 0, throws and leaves 0; the next sees 0 > 0 and
        // passes to the real method.
        final int[] failuresLeft = {1, 1};
        AudioRecordingManager.mediaRecorder = new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                if (failuresLeft[0]-- > 0) {
                    throw new IOException("the output file cannot be opened");
                }
                super.prepare();
            }

            @Override
            public void stop() {
                if (failuresLeft[1]-- > 0) {
                    throw new RuntimeException("no data captured");
                }
                super.stop();
            }
        };
        // Expected trace: a.m4a fails in prepare and gives empty, b.m4a prepares but fails in stop
        // and gives empty, and c.m4a passes both and gives its path.
        AudioRecordingManager.startRecording("a.m4a");
        assertEquals("", AudioRecordingManager.stopRecording());
        AudioRecordingManager.startRecording("b.m4a");
        assertEquals("", AudioRecordingManager.stopRecording());
        AudioRecordingManager.startRecording("c.m4a");
        assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/c.m4a", AudioRecordingManager.stopRecording());
    }

    @Test
    public void getRecordingListGivesAbsolutePathsAndAsksForTheMicrophone() throws Exception {
        File dir = activity.getExternalCacheDir();
        new File(dir, "a.m4a").createNewFile();
        new File(dir, "b.m4a").createNewFile();

        String[] list = AudioRecordingManager.getRecordingList();
        // Sorted because a directory listing comes back in no fixed order.
        Arrays.sort(list);
        assertArrayEquals(new String[]{dir.getAbsolutePath() + "/a.m4a", dir.getAbsolutePath() + "/b.m4a"}, list);
        // Listing also asks for RECORD_AUDIO, seen as the activity's last permission request.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void getAudioDurationGivesWholeSeconds() {
        String path = activity.getExternalCacheDir().getAbsolutePath() + "/take1.m4a";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2999");
        // 2999 ms gives "2", so the duration is truncated to whole seconds, not rounded.
        assertEquals("2", AudioRecordingManager.getAudioDuration(path));
    }
}
