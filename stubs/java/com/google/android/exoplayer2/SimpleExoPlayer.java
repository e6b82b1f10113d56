/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which no package registry here
 * serves. Only what the app's player services use is written; playback runs on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A player backed by one MediaPlayer, which it prepares asynchronously. */
public final class SimpleExoPlayer {

    /** Returned by getDuration until the media is prepared. */
    private static final long TIME_UNSET = -1L;

    /** Marks that no seek is waiting for the media to be prepared. */
    private static final long NO_PENDING_SEEK = -1L;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeekMs = NO_PENDING_SEEK;

    SimpleExoPlayer() {
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            notifyError(new ExoPlaybackException("MediaPlayer error " + what + ", extra " + extra));
            return true;
        });
    }

    /** Prepares from the start of the source. */
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * Loads the source into the MediaPlayer. resetPosition drops a seek made before preparing;
     * resetState has nothing to reset here.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        prepared = false;
        if (resetPosition) {
            pendingSeekMs = NO_PENDING_SEEK;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaSource.getUri().toString());
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            notifyError(new ExoPlaybackException(e));
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Starts or pauses playback once prepared; before that only the flag is kept. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Seeks now if prepared, otherwise as soon as the media is prepared. */
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0L;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }

    private void onPrepared() {
        prepared = true;
        if (pendingSeekMs != NO_PENDING_SEEK) {
            mediaPlayer.seekTo((int) pendingSeekMs);
            pendingSeekMs = NO_PENDING_SEEK;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        // A copy, so a listener may add another listener while being called.
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, Player.STATE_READY);
        }
    }

    private void notifyError(ExoPlaybackException error) {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(error);
        }
    }
}
