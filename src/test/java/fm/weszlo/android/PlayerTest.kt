/*
 * Exercises ExoPlayerJobService and ExoPlayerService under Robolectric. It covers play toggling
 * from the activity, notification actions routed through RemoteControlReceiver, switching to an
 * archive stream, powering off, a sticky restart with no intent, and audio focus. Robolectric only
 * records start requests, so each test builds the service itself and feeds it the recorded
 * intents. sources lists every data source the player was given, in order. playing re-reads
 * RADIO_PLAYING from default preferences on each access.
 */
package fm.weszlo.android

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.widget.ImageView

import fm.weszlo.android.activity.MainActivity
import fm.weszlo.android.service.ExoPlayerJobService
import fm.weszlo.android.service.ExoPlayerService

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    /**
     * Each data source given to a media player, appended by the provider set in media().
     */
    private val sources = mutableListOf<DataSource>()
    /**
     * A getter, so every check reads the current preference value.
     */
    private val playing get() = prefs().getBoolean("RADIO_PLAYING", false)

    @Before
    fun media() {
        // Runs before each test. Every stream reports 30 minutes and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(1_800_000, 0) }
    }

    /**
     * The first tap broadcasts metachanged and asks for ExoPlayerJobService, which the test then
     * runs with that same intent.
     */
    @Test
    fun playButtonsToggleTheLiveStream() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val livePlay = activity.vp_container.findViewById<ImageView>(R.id.iv_play)
        livePlay.performClick()
        assertEquals("com.android.music.metachanged", shadowOf(app()).broadcastIntents.last().action)
        val intent = startedService()
        assertEquals(ExoPlayerJobService::class.java.name, intent.component!!.className)

        val service = Robolectric.buildService(ExoPlayerJobService::class.java, intent).create().startCommand(0, 1)
        idle()
        // The activity's start plays only the live stream.
        assertEquals(listOf(DataSource.toDataSource(Constants.STREAM_URL)), sources)
        assertTrue(playing)
        assertEquals(R.drawable.bg_pause, shadowOf(activity.iv_play.drawable).createdFromResId)
        assertEquals(R.drawable.bg_logo_pause, shadowOf(livePlay.background).createdFromResId)
        // While playing, the foreground notification uses the pause layout. After the toggle it
        // switches to the play layout.
        assertEquals(R.layout.notification_pause, shadowOf(service.get()).lastForegroundNotification.contentView.layoutId)
        assertNotNull(shadowOf(app().getSystemService(AudioManager::class.java)).lastAudioFocusRequest)

        // The second tap asks for another start. Delivering it to the running service pauses
        // playback.
        activity.iv_play.performClick()
        service.withIntent(startedService()).startCommand(0, 2)
        assertFalse(playing)
        assertEquals(R.drawable.bg_play, shadowOf(activity.iv_play.drawable).createdFromResId)
        assertEquals(R.drawable.bg_logo_play, shadowOf(livePlay.background).createdFromResId)
        assertEquals(R.layout.notification_play, shadowOf(service.get()).lastForegroundNotification.contentView.layoutId)
        service.destroy()
    }

    /**
     * Robolectric hands each broadcast to both WeszloFM's receiver and the manifest's, where a
     * device from API 26 on reaches only WeszloFM's: every service start they ask for must match.
     */
    @Test
    fun notificationButtonsToggleAndPowerOff() {
        // A start with an empty intent plays the live stream.
        val service = Robolectric.buildService(ExoPlayerJobService::class.java, Intent()).create().startCommand(0, 1)
        assertTrue(playing)

        // FLAG_NO_CREATE returns only an existing PendingIntent, so send() also confirms that the
        // service created one with this action and request code 0.
        PendingIntent.getBroadcast(app(), 0, Intent("pl.sampledev.weszlofm.ACTION_PLAY"), PendingIntent.FLAG_NO_CREATE).send()
        idle()
        // Drains the recorded service starts until none is left: one start per receiver.
        val plays = generateSequence { startedService() }.toList()
        assertEquals(2, plays.size)
        plays.forEach { assertEquals(ExoPlayerJobService::class.java.name, it.component!!.className) }
        // Only the first start is delivered, as a device from API 26 on would deliver it.
        service.withIntent(plays[0]).startCommand(0, 2)
        assertFalse(playing)

        PendingIntent.getBroadcast(app(), 1, Intent("pl.sampledev.weszlofm.ACTION_POWER"), PendingIntent.FLAG_NO_CREATE).send()
        idle()
        val powers = generateSequence { startedService() }.toList()
        assertEquals(2, powers.size)
        powers.forEach { assertTrue(it.getBooleanExtra(Constants.EXTRA_POWER, false)) }
        // Power off stops the service and takes it out of the foreground.
        service.withIntent(powers[0]).startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        service.destroy()
    }

    /**
     * Runs the same checks on both service classes.
     */
    @Test
    fun servicesSwitchStreamsPowerOffAndStopOnRestart() {
        for (type in listOf(ExoPlayerJobService::class.java, ExoPlayerService::class.java)) {
            sources.clear()
            val events = Events().also { EventBus.getDefault().register(it) }
            val service = Robolectric.buildService(type, Intent()).create().startCommand(0, 1)
            // A start with a stream extra switches from the live stream to that file. The duration
            // event then carries the 30 minutes reported for it.
            service.withIntent(Intent().putExtra(Constants.EXTRA_STREAM, "http://radio.example/a.mp3")).startCommand(0, 2)
            idle()
            assertEquals(listOf(Constants.STREAM_URL, "http://radio.example/a.mp3").map { DataSource.toDataSource(it) }, sources)
            assertTrue(playing)
            assertEquals(1_800_000L, events.got.last { it.duration != null }.duration)
            EventBus.getDefault().unregister(events)

            // Seeds the archive preferences so the test can check that power off clears them.
            prefs().edit().putBoolean("pref_archive_being_played", true).putLong("pref_archive_duration", 5).apply()
            service.withIntent(Intent().putExtra(Constants.EXTRA_POWER, true)).startCommand(0, 3)
            assertFalse(playing)
            assertFalse(prefs().getBoolean("pref_archive_being_played", true))
            assertFalse(prefs().contains("pref_archive_duration"))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()

            val restarted = Robolectric.buildService(type, Intent()).create()
            // A sticky restart brings a null intent, and the service stops itself without playing.
            restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 1)
            assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
            assertFalse(playing)
            restarted.destroy()

            // Stopped from outside while playing: no progress tick outlives the player.
            Robolectric.buildService(type, Intent()).create().startCommand(0, 1).destroy()
            // Idling two seconds runs any tick still queued after destroy.
            idleFor(2000)
        }
    }

    /**
     * Both kinds of focus loss pause and a gain resumes. A gain after a pause the user chose must
     * not resume.
     */
    @Test
    fun focusLossPausesAndGainResumesOnlyAfterALoss() {
        for (type in listOf(ExoPlayerJobService::class.java, ExoPlayerService::class.java)) {
            val service = Robolectric.buildService(type, Intent()).create().startCommand(0, 1)
            val focus = service.get() as AudioManager.OnAudioFocusChangeListener
            for (loss in listOf(AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                focus.onAudioFocusChange(loss)
                assertFalse(playing)
                focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
                assertTrue(playing)
            }
            // This second start pauses by request, so the gain that follows leaves playback off.
            service.startCommand(0, 2)
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            assertFalse(playing)
            service.destroy()
        }
    }
}
