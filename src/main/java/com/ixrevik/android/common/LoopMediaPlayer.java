/*
 * Wraps one Android MediaPlayer that is created with looping on and forwards every call to it.
 * create returns null instead of a wrapper when the player cannot be made. stopAudio also releases
 * the player, so it must be the last call on an instance.
 */
package com.ixrevik.android.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one audio file over and over without end, until stopAudio frees the player.
 */
public class LoopMediaPlayer {

    private final MediaPlayer mediaPlayer;

    private LoopMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * fileName is a path or URI string, such as those AudioRecordingManager hands back. Returns
     * null when the file cannot be opened.
     */
    public static LoopMediaPlayer create(Context context, String fileName) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(fileName));
        if (mediaPlayer == null) {
            return null;
        }
        mediaPlayer.setLooping(true);
        return new LoopMediaPlayer(mediaPlayer);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void palyAudio() {
        // Rewinds first so each play starts at the beginning, even after an earlier pause.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    public void pauseAudio() {
        mediaPlayer.pause();
    }

    public void resumeAudio() {
        mediaPlayer.start();
    }

    public void stopAudio() {
        mediaPlayer.stop();
        mediaPlayer.release();
    }

}
