/*
 * Plays the live radio stream, or an archive URL passed in by intent, through one ExoPlayer
 * instance inside a foreground service with a custom notification. onCreate prepares the live
 * stream without starting it. onStartCommand then shuts everything down, swaps in a new player for
 * an archive, or toggles play and pause. play and pause share the playing flag, the RADIO_PLAYING
 * preference and EventBus MessageEvents, and callers mostly follow them with the matching
 * notification builder. A Handler ticker posts the playback position once a second, audio focus
 * changes pause and resume playback, and DragEvents from the bus seek within an archive.
 */
package fm.weszlo.android.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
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

/**
 * Extends JobService, but all real work arrives through onStartCommand and EventBus; the two job
 * callbacks at the end do nothing but return true.
 */
@SuppressLint("NewApi")
class ExoPlayerJobService : JobService(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Set only when a focus loss paused playback, so a later AUDIOFOCUS_GAIN resumes just that
     * case; play() clears it again.
     */
    private var audioFocusLoss = false
    private lateinit var audioFocusRequest: AudioFocusRequest
    private lateinit var audioManager: AudioManager
    private lateinit var channel: NotificationChannel
    /**
     * Guards the archive listener so the duration is read and posted once per stream; reset when a
     * new archive URL arrives.
     */
    private var durationSet = false
    private var player: SimpleExoPlayer? = null
    private var playing = false
    /**
     * Null until the first STATE_READY of an archive; onDragEvent multiplies by it.
     */
    private var realDurationMillis: Long? = null
    private var updateProgressBarHandler: Handler? = null
    private var updateProgressBarRunnable: Runnable? = null

    // URL of the live radio stream
    private val stream = Constants.STREAM_URL


    private var playWhenReady = true

    @SuppressLint("NewApi")
    override fun onCreate() {
        super.onCreate()
        // Registered first so onDragEvent can receive events for the whole service lifetime;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this)
        createChannel()
        // The live stream starts buffering here, but no sound plays until play() sets
        // playWhenReady.
        initializePlayer(stream)
        initializeAudioFocus()
        // Handler() binds to the looper of the calling thread, the main thread here, so progress
        // ticks and player reads share that thread.
        initializeArchiveTimeHandler()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // With START_STICKY the system may restart the service with a null intent; that case falls
        // to the run block and stops the service.
        intent?.let {

            when {
                // Power path: the archive preferences are cleared in the same way onDestroy clears
                // them.
                intent.hasExtra(Constants.EXTRA_POWER) -> {
                    PreferenceManager
                            .getDefaultSharedPreferences(this.applicationContext)
                            .edit()
                            .remove(Constants.PREFERENCE_ARCHIVE_DURATION)
                            .putBoolean("RADIO_PLAYING", false)
                            .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)
                            .apply()
                    pause()
                    // A channel can only be deleted once no foreground service uses it.
                    stopForeground(true)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.deleteNotificationChannel(channel.id)
                    stopSelf()
                }
                intent.hasExtra(Constants.EXTRA_STREAM) -> {
                    durationSet = false
                    // The ticker must stop before release, because the runnable dereferences
                    // player, which is null until initializePlayer runs again.
                    clearProgressBarHandler()
                    releasePlayer()
                    // Both non-null assertions throw if the extra is missing or not a string.
                    val stream = intent.extras!!.getString(Constants.EXTRA_STREAM)
                    initializePlayer(stream!!)
                    // isArchived attaches the listener that reads the new stream's duration.
                    play(isArchived = true)
                    playNotification()
                }
                else -> playOrPause()
            }

        } ?: run {
            stopForeground(true)
            stopSelf()
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY

    }

    private fun createChannel() {
        // Kept in a field so the notification builders can register it on Android O and later and
        // the power path can delete it by id.
        channel = NotificationChannel(Constants.CHANNEL_ID, "Weszlo-FM", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Audycja"
        channel.vibrationPattern = longArrayOf(0L)
        channel.enableVibration(true)
        channel.setSound(null, null)
    }

    /**
     * Delivered on the main thread, the same thread the Handler and the player calls use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDragEvent(event: DragEvent) {
        if (event.playRadio) {
            // The event's percent runs from 0 to 100. For example, 25 gives 0.25, which on a
            // 3,600,000 ms archive seeks to 900,000 ms.
            // realDurationMillis is only set once an archive stream is ready, so a drag before
            // that throws.
            val calculatedPercent = event.percent!!.toFloat() / 100
            // isArchived stays false, so seeking never adds another duration listener.
            play((calculatedPercent * realDurationMillis!!).toLong(), false)
            playNotification()
        } else {
            pause()
            pauseNotification()
        }
    }

    /**
     * Uses the constructor with only the playing flag; the archive listener and the ticker pass
     * duration or position instead.
     */
    private fun notifyPlaying() {
        EventBus.getDefault().post(MessageEvent(playing))
    }

    /**
     * Toggles by the service's own playing flag, not by the player's state.
     */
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
     * A null milliseconds keeps the current position; for example, play(900000L) seeks to 15
     * minutes before resuming.
     */
    private fun play(milliseconds: Long? = null, isArchived: Boolean = false) {

        // The ticker starts for the live stream too, not only for archives.
        updateProgressBar()

        // Clearing the flag means a later focus gain resumes playback only after a new loss.
        audioFocusLoss = false
        requestAudioFocus()

        PreferenceManager
                .getDefaultSharedPreferences(this.applicationContext)
                .edit()
                .putBoolean("RADIO_PLAYING", true)
                .apply()

        playing = true
        milliseconds?.let {
            player?.seekTo(it)
        }
        player?.playWhenReady = true

        if (isArchived) {
            // A listener is added on every call with isArchived, but durationSet makes only the
            // first STATE_READY act.
            player?.addListener(object : Player.EventListener {

                override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

                override fun onSeekProcessed() {}

                override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (playbackState == Player.STATE_READY && !durationSet) {
                        // ExoPlayer reports the duration in milliseconds.
                        realDurationMillis = player?.duration
                        EventBus.getDefault().post(MessageEvent(playing, player?.duration))
                        durationSet = true
                        // Restarts the one-second ticker once the stream is ready.
                        updateProgressBar()
                    }
                }

                override fun onLoadingChanged(isLoading: Boolean) {}

                override fun onRepeatModeChanged(repeatMode: Int) {}

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

                override fun onPlayerError(error: ExoPlaybackException?) {}

                override fun onPositionDiscontinuity(reason: Int) {}

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
            })
        }

        notifyPlaying()
    }

    private fun initializeArchiveTimeHandler() {
        updateProgressBarHandler = Handler()
        updateProgressBarRunnable = UpdateProgressBarRunnable()
    }

    private fun updateProgressBar() {
        updateProgressBarHandler?.let {
            updateProgressBarRunnable?.let {
                // This schedules one tick after 1000 ms, in place of any pending one. The runnable
                // reschedules itself, so ticks continue until clearProgressBarHandler removes them.
                updateProgressBarHandler!!.removeCallbacks(updateProgressBarRunnable)
                updateProgressBarHandler!!.postDelayed(updateProgressBarRunnable, 1000)
            }
        }
    }

    private fun clearProgressBarHandler() {
        updateProgressBarHandler?.let {
            it.removeCallbacks(updateProgressBarRunnable)
        }
    }

    /**
     * Shown while playing: the notification_pause layout, ongoing. It uses the same id 1337 as
     * pauseNotification, so startForeground replaces one with the other.
     */
    private fun playNotification() {

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val notificationLayout = RemoteViews(packageName, R.layout.notification_pause)
        val switchIntent = Intent("pl.sampledev.weszlofm.ACTION_PLAY")

        // Request codes 0 and 1 keep the play and power broadcasts as separate PendingIntents;
        // FLAG_UPDATE_CURRENT reuses an existing match and updates its extras.
        val pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_play, pendingSwitchIntent)

        val killIntent = Intent("pl.sampledev.weszlofm.ACTION_POWER")
        val pendingKillIntent = PendingIntent.getBroadcast(this, 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_power, pendingKillIntent)


        val mBuilder = NotificationCompat
                .Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(notificationLayout)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(longArrayOf(0L))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)

        // On Android O and later a channel must exist before a notification can be posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        startForeground(1337, mBuilder.build())

    }

    /**
     * The player stays prepared, so resuming needs no rebuffer from scratch; stopping the ticker
     * halts position events.
     */
    private fun pause() {
        clearProgressBarHandler()
        PreferenceManager
                .getDefaultSharedPreferences(this.applicationContext)
                .edit()
                .putBoolean("RADIO_PLAYING", false)
                .apply()
        playing = false
        player?.playWhenReady = false
        notifyPlaying()
    }

    /**
     * Shown while paused: the notification_play layout, not ongoing. It still goes through
     * startForeground, so the service stays in the foreground while paused.
     */
    private fun pauseNotification() {

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val notificationLayout = RemoteViews(packageName, R.layout.notification_play)
        val switchIntent = Intent("pl.sampledev.weszlofm.ACTION_PLAY")

        val pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_play, pendingSwitchIntent)

        val killIntent = Intent("pl.sampledev.weszlofm.ACTION_POWER")
        val pendingKillIntent = PendingIntent.getBroadcast(this, 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationLayout.setOnClickPendingIntent(R.id.iv_power, pendingKillIntent)


        val mBuilder = NotificationCompat
                .Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(notificationLayout)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(longArrayOf(0L))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        startForeground(1337, mBuilder.build())

    }

    /**
     * Resets the same preferences as the power path. The ticker is cleared before releasePlayer
     * because the runnable reads player.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        PreferenceManager
                .getDefaultSharedPreferences(this.applicationContext)
                .edit()
                .remove(Constants.PREFERENCE_ARCHIVE_DURATION)
                .putBoolean("RADIO_PLAYING", false)
                .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)
                .apply()
        clearProgressBarHandler()
        // Abandons focus with the same request object that requestAudioFocus used.
        audioManager.abandonAudioFocusRequest(audioFocusRequest)
        super.onDestroy()
        releasePlayer()
    }

    /**
     * Returning true tells JobScheduler the job is still running.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule the job.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }

    /**
     * prepare resets the position but keeps state. Any earlier player must be released first, as
     * the EXTRA_STREAM path does.
     */
    private fun initializePlayer(stream: String) {
        player = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(this),
                DefaultTrackSelector(), DefaultLoadControl())
        val mediaUri = Uri.parse(stream)
        val mediaSource = buildMediaSource(mediaUri)
        player?.prepare(mediaSource, true, false)
    }

    private fun releasePlayer() {
        if (player != null) {
            playWhenReady = player?.playWhenReady!!
            player?.release()
            player = null
        }
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // Builds a progressive HTTP source; the string passed in is the user agent sent with each
        // request.
        return ExtractorMediaSource.Factory(DefaultHttpDataSourceFactory("exoplayer-codelab")).createMediaSource(uri)
    }

    private fun initializeAudioFocus() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

        // Requests permanent focus. With delayed gain accepted, a granted-later request arrives as
        // AUDIOFOCUS_GAIN in onAudioFocusChange.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build()
    }

    private fun requestAudioFocus() {
        audioManager.requestAudioFocus(audioFocusRequest)
    }

    /**
     * Transient and permanent losses are handled the same way; other focus codes, such as ducking,
     * fall through with no effect.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (playing) {
                    audioFocusLoss = true
                    pause()
                    pauseNotification()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (playing) {
                    audioFocusLoss = true
                    pause()
                    pauseNotification()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // For example, a phone call pauses playback and sets audioFocusLoss; when the call
                // ends, the gain resumes playback, but after a user pause the flag stays false.
                if (!playing && audioFocusLoss) {
                    play()
                    playNotification()
                }
            }
        }
    }

    /**
     * Posts the current position in milliseconds, for example 65000 after 65 seconds, then
     * schedules itself again one second later through updateProgressBar.
     */
    private inner class UpdateProgressBarRunnable : Runnable {
        override fun run() {
            EventBus.getDefault().post(MessageEvent(null, null, player!!.currentPosition))
            updateProgressBar()
        }
    }
}
