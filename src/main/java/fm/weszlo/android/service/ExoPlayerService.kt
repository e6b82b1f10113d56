/*
 * Plays a network audio stream from an unbound Android service that is driven by start intents,
 * EventBus drag events and audio-focus callbacks. onCreate builds a player for the default stream,
 * and onStartCommand then shuts down, swaps in a new archive stream, or toggles play and pause.
 * play and pause keep the playing flag, a shared-preference flag and EventBus MessageEvents in
 * step, and each is paired with a foreground notification whose layout matches the new state. For
 * archive streams, a player listener reports the duration once, and a Handler-driven runnable
 * posts the current position about once a second while playing.
 */
package fm.weszlo.android.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.widget.RemoteViews

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

import fm.weszlo.android.Constants
import fm.weszlo.android.R
import fm.weszlo.android.activity.MainActivity
import fm.weszlo.android.entity.DragEvent
import fm.weszlo.android.entity.MessageEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExoPlayerService : Service(), AudioManager.OnAudioFocusChangeListener {

    private val stream: String = Constants.STREAM_URL
    private var player: SimpleExoPlayer? = null
    /**
     * Written only by releasePlayer, which copies the player's own flag here just before the
     * player is released.
     */
    private var playWhenReady = true
    /**
     * The service's record of play state, set only by play and pause; playOrPause and
     * onAudioFocusChange branch on this rather than asking the player.
     */
    private var playing = false
    /**
     * Set only when a focus loss paused active playback. AUDIOFOCUS_GAIN resumes only when it is
     * set, so a pause made by the user is not undone by regaining focus. play clears it.
     */
    private var audioFocusLoss = false
    /**
     * Limits the STATE_READY handling to one duration report per archive stream; the EXTRA_STREAM
     * branch resets it before building the new player.
     */
    private var durationSet = false
    private var updateProgressBarHandler: Handler? = null
    private var updateProgressBarRunnable: Runnable? = null
    /**
     * Stays null until an archive stream first becomes ready. onDragEvent multiplies a percentage
     * by it to get a seek target.
     */
    private var realDurationMillis: Long? = null
    private lateinit var audioManager: AudioManager

    /**
     * Returning null means clients cannot bind; they control the service through start intents and
     * EventBus instead.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The branches are tested in order, so an intent carrying both the power extra and the stream
     * extra shuts the service down. Returning START_STICKY lets the system restart the service
     * after it is killed, possibly with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            // A sticky restart can deliver a null intent; that case stops the service rather than
            // resuming playback.
            intent == null -> {
                stopForeground(true)
                stopSelf()
            }
            intent.hasExtra(Constants.EXTRA_POWER) -> {
                // Writes the same preference resets as onDestroy, so the saved state shows nothing
                // playing even before teardown finishes.
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .edit()
                        .remove(Constants.PREFERENCE_ARCHIVE_DURATION)
                        .putBoolean("RADIO_PLAYING", false)
                        .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)
                        .apply()

                pause()
                // 1337 is the id that both notification builders pass to startForeground, so this
                // removes the player notification.
                NotificationManagerCompat.from(this).cancel(1337)
                stopForeground(true)
                stopSelf()
            }
            intent.hasExtra(Constants.EXTRA_STREAM) -> {
                // Reset before the old player is released so that the listener attached to the new
                // player reports that stream's duration. Pending position ticks are cancelled
                // first so none read the released player.
                durationSet = false
                clearProgressBarHandler()
                releasePlayer()
                // hasExtra has just confirmed the key, so extras is non-null here.
                val stream = intent.extras!!.getString(Constants.EXTRA_STREAM)
                initializePlayer(stream)
                play(isArchived = true)
                playNotification()
            }
            else -> {
                // Any other intent, including one with no extras, toggles the current state.
                playOrPause()
            }
        }
        return Service.START_STICKY
    }

    /**
     * MAIN thread mode delivers the event on the main thread, which is the thread the player and
     * the Handler were created on. playRadio true seeks and resumes, while false pauses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDragEvent(event: DragEvent) {
        if (event.playRadio) {
            // event.percent is a share of the archive length, not a time: 25 on a 200000 ms
            // archive gives 0.25 × 200000 = 50000 ms. Requires realDurationMillis, which is set
            // only after an archive stream first reaches the state checked in the listener below.
            val result = event.percent!!.toFloat() / 100
            play((result * realDurationMillis!!).toLong())
            playNotification()
        } else {
            pause()
            pauseNotification()
        }
    }

    private fun playOrPause() {
        if (!playing) {
            play()
            playNotification()
        } else {
            pause()
            pauseNotification()
        }
    }

    /**
     * Shows the pause-button layout while audio plays and marks the notification ongoing. Tapping
     * the body reopens MainActivity in a fresh task, while the two buttons send broadcasts built
     * with request codes 0 and 1.
     */
    private fun playNotification() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // pauseNotification uses notification_play instead, so the button always offers the
        // opposite of the current state.
        val notificationLayout = RemoteViews(packageName, R.layout.notification_pause)
        val switchIntent = Intent("pl.sampledev.weszlofm.ACTION_PLAY")
        val pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_play, pendingSwitchIntent)

        val killIntent = Intent("pl.sampledev.weszlofm.ACTION_POWER")
        val pendingKillIntent = PendingIntent.getBroadcast(this, 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_power, pendingKillIntent)

        val notification = NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setCustomContentView(notificationLayout)
                .setColor(Color.BLACK)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(LongArray(1) { 0 })
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build()

        // Reusing id 1337 replaces whichever of the two notifications is currently shown.
        startForeground(1337, notification)
    }

    /**
     * A null milliseconds resumes from the current position, while a value seeks there first.
     * isArchived attaches the duration listener to the current player.
     */
    private fun play(milliseconds: Long? = null, isArchived: Boolean = false) {
        // The first position tick fires one second after this call.
        updateProgressBar()
        audioFocusLoss = false
        // The result of the focus request is not checked, so playback starts whatever it returns.
        requestAudioFocus()
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean("RADIO_PLAYING", true)
                .apply()
        playing = true
        // For example, a drag to 25 on a 200000 ms archive arrives here as 50000 and seeks before
        // playback resumes.
        if (milliseconds != null) {
            player?.seekTo(milliseconds)
        }
        player?.playWhenReady = true

        if (isArchived) {
            // Only onPlayerStateChanged does any work; all the other callbacks are empty.
            player?.addListener(object : Player.EventListener {
                override fun onSeekProcessed() {
                    // don't care
                }

                override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
                    // don't care
                }

                override fun onPlayerError(error: ExoPlaybackException?) {
                    // don't care
                }

                override fun onRepeatModeChanged(repeatMode: Int) {
                    // don't care
                }

                override fun onLoadingChanged(isLoading: Boolean) {
                    // don't care
                }

                override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
                    // don't care
                }

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                    // don't care
                }

                override fun onPositionDiscontinuity(reason: Int) {
                    // don't care
                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
                    // don't care
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // STATE_READY recurs after each buffering or seek, so the durationSet guard
                    // keeps the report to the first time.
                    if (playbackState == Player.STATE_READY) {
                        if (!durationSet) {
                            realDurationMillis = player?.duration
                            // The second MessageEvent argument carries the length to subscribers,
                            // while the plain MessageEvent(playing) posted at the end of play
                            // carries only the flag.
                            EventBus.getDefault().post(MessageEvent(playing, player?.duration))
                            durationSet = true
                            // Restarts the one-second tick chain now that the duration is known.
                            updateProgressBar()
                        }
                    }
                }
            })
        }
        EventBus.getDefault().post(MessageEvent(playing))
    }

    /**
     * Stops the position ticks first so that no position is posted after the pause. The player
     * stays prepared, so a later play resumes at the same position.
     */
    private fun pause() {
        clearProgressBarHandler()
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean("RADIO_PLAYING", false)
                .apply()
        playing = false
        player?.playWhenReady = false
        EventBus.getDefault().post(MessageEvent(playing))
    }

    private fun initializeArchiveTimeHandler() {
        // A no-argument Handler binds to the calling thread's looper. onCreate runs on the main
        // thread, so each tick runs there.
        updateProgressBarHandler = Handler()
        updateProgressBarRunnable = UpdateProgressBarRunnable()
    }

    private fun updateProgressBar() {
        // Both stay null until onCreate runs initializeArchiveTimeHandler. A pending tick is
        // replaced, so only one chain runs.
        if (updateProgressBarHandler != null && updateProgressBarRunnable != null) {
            updateProgressBarHandler!!.removeCallbacks(updateProgressBarRunnable)
            updateProgressBarHandler!!.postDelayed(updateProgressBarRunnable, 1000 /* miliseconds */)
        }
    }

    /**
     * Cancels the pending tick. Because each tick schedules the next, this ends the whole chain.
     */
    private fun clearProgressBarHandler() {
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler!!.removeCallbacks(updateProgressBarRunnable)
        }
    }

    /**
     * Mirrors playNotification but uses the play-button layout and is not marked ongoing.
     */
    private fun pauseNotification() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        val notificationLayout = RemoteViews(packageName, R.layout.notification_play)
        val switchIntent = Intent("pl.sampledev.weszlofm.ACTION_PLAY")
        val pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_play, pendingSwitchIntent)

        val killIntent = Intent("pl.sampledev.weszlofm.ACTION_POWER")
        val pendingKillIntent = PendingIntent.getBroadcast(this, 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_power, pendingKillIntent)

        val notification = NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setColor(Color.BLACK)
                .setCustomContentView(notificationLayout)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(LongArray(1) { 0 })
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .build()

        startForeground(1337, notification)
    }

    override fun onDestroy() {
        // Unregistering first stops drag events from arriving while the service tears down.
        EventBus.getDefault().unregister(this)
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .remove(Constants.PREFERENCE_ARCHIVE_DURATION)
                .putBoolean("RADIO_PLAYING", false)
                .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)
                .apply()
        clearProgressBarHandler()
        // Giving up focus stops further onAudioFocusChange calls.
        audioManager.abandonAudioFocus(this)
        super.onDestroy()
        releasePlayer()
    }

    /**
     * The order matters. audioManager is lateinit and must be assigned before play calls
     * requestAudioFocus. The Handler must exist before updateProgressBar can schedule anything.
     * onStartCommand always runs after onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        initializePlayer(stream)
        initializeAudioFocus()
        initializeArchiveTimeHandler()
    }

    /**
     * Builds a player with default renderers, track selection and load control, then prepares it.
     * It does not start playback; audio begins only when play sets playWhenReady.
     */
    private fun initializePlayer(stream: String) {
        player = ExoPlayerFactory.newSimpleInstance(
                DefaultRenderersFactory(this),
                DefaultTrackSelector(),
                DefaultLoadControl())

        val uri = Uri.parse(stream)
        val mediaSource = buildMediaSource(uri)

        // The two flags reset the position to the start of the media while keeping the player
        // state.
        player?.prepare(mediaSource, true, false)
    }

    private fun releasePlayer() {
        // The null check lets this run more than once. Setting player to null turns the later safe
        // calls in play and pause into no-ops.
        if (player != null) {
            playWhenReady = player!!.playWhenReady
            player!!.release()
            player = null
        }
    }

    /**
     * Uses extractor-based progressive loading over HTTP. The string given to the data source
     * factory is sent as the user agent.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource.Factory(
                DefaultHttpDataSourceFactory("exoplayer-codelab")).
                createMediaSource(uri)
    }

    private fun initializeAudioFocus() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun requestAudioFocus() {
        // Requests long-lasting focus for the music stream, with this service as the listener.
        audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        )
    }

    /**
     * Both loss kinds pause and set audioFocusLoss only if audio was playing. Gain resumes only
     * after such a pause. Any other focus value leaves the state unchanged.
     */
    override fun onAudioFocusChange(audioFocus: Int) {
        when (audioFocus) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (!playing && audioFocusLoss) {
                    play()
                    playNotification()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (playing) {
                    audioFocusLoss = true
                    pause()
                    pauseNotification()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (playing) {
                    audioFocusLoss = true
                    pause()
                    pauseNotification()
                }
            }
        }
    }

    /**
     * Each run posts the current position and then calls updateProgressBar, which schedules the
     * next run one second later, until clearProgressBarHandler cancels it.
     */
    private inner class UpdateProgressBarRunnable : Runnable {

        override fun run() {
            // Only the third argument is set; the play flag and duration are null, which sets
            // position updates apart from the other MessageEvents.
            EventBus.getDefault().post(MessageEvent(null, null, player!!.currentPosition))
            updateProgressBar()
        }
    }
}
