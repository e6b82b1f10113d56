/*
 * Plays the live stream at Constants.STREAM_URL with ExoPlayer as an unbound started service,
 * toggling playback on every start request. The player is built and prepared once in onCreate.
 * Each onStartCommand flips between play and pause and posts a MessageEvent with the new state on
 * the default EventBus. onDestroy releases the player. Because the toggle ignores the intent, a
 * second start request in a row pauses the stream again.
 */
package fm.weszlo.android.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import fm.weszlo.android.Constants
import fm.weszlo.android.entity.MessageEvent

import org.greenrobot.eventbus.EventBus

class AlarmService : Service() {

    private var binder: Binder? = null
    /**
     * Tracks the last requested state, not whether audio is actually coming out. It starts false,
     * so the first start request plays.
     */
    private var playing: Boolean = false
    private val stream: String = Constants.STREAM_URL
    private lateinit var player: SimpleExoPlayer

    @SuppressLint("NewApi")
    override fun onCreate() {
        super.onCreate()
        Log.i("TEST", "TEST")
        preparePlayer(applicationContext)
    }

    /**
     * With START_STICKY the system may recreate the service and call this with a null intent.
     * After the fresh onCreate the flag is false, so such a restart begins playback.
     */
    override fun onStartCommand(intent: Intent?, flags : Int, startId : Int): Int {

        Log.i("TEST", "ON START COMMAND")

        if (playing) {
            Log.i("TEST", "PAUSE")
            pause()
        } else {
            Log.i("TEST", "PLAY")
            play()
        }

        // Send event to reflect state of service
        EventBus.getDefault().post(MessageEvent(playing))

        return START_STICKY
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) : IBinder? {
        return null
    }

    private fun pause() {
        playing = false
        // setPlayWhenReady only pauses or resumes, and the source prepared in preparePlayer stays
        // attached, so play needs no re-prepare.
        player.setPlayWhenReady(false)
    }

    private fun play() {
        playing = true
        player.setPlayWhenReady(true)
    }

    /**
     * The same bandwidth meter feeds both the adaptive track selector and the data source, so
     * selection is driven by the measured download rate.
     */
    private fun preparePlayer(context: Context) {

        val bandwidthMeter = DefaultBandwidthMeter()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)

        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName), bandwidthMeter)

        val mediaSourceFactory = ExtractorMediaSource.Factory(dataSourceFactory)
        val mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(stream))

        player.prepare(mediaSource)
    }

    companion object {
        const val EXTRA_PLAYING = "extra_playing"
    }

}
