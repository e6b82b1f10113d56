/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which no package registry here
 * serves. Only what the app's player services use is written; playback runs on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

/** A playback failure reported through {@link Player.EventListener#onPlayerError}. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
