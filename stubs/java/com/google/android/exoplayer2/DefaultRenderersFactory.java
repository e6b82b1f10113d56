/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which no package registry here
 * serves. Only what the app's player services use is written; playback runs on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/** Only built and passed on: MediaPlayer renders the audio itself. */
public final class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
