/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which no package registry here
 * serves. Only what the app's player services use is written; playback runs on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

/** A media item the player can prepare. */
public interface MediaSource {

    /** The location the player hands to MediaPlayer as its data source. */
    Uri getUri();
}
