/*
 * Covers the archive screen and archive playback under Robolectric. It walks through the programme
 * and broadcast lists served by the station stub, and the service start carrying the stream extra.
 * It checks that the footer gives way to the stop button, the playback times and seek bar, and a
 * broadcast without a stream. It also covers the stop button, and that state is restored from
 * preferences only while the player service reports itself running. Every stream is reported as
 * lasting 30 minutes and preparing at once, so every time shown derives from 1_800_000 ms.
 */
package fm.weszlo.android

import android.app.ActivityManager
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import fm.weszlo.android.activity.MainActivity
import fm.weszlo.android.adapter.ArchiveAdapter
import fm.weszlo.android.adapter.BroadcastAdapter
import fm.weszlo.android.entity.BroadcastModel
import fm.weszlo.android.fragment.ArchiveFragment
import fm.weszlo.android.service.ExoPlayerJobService

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {

    /**
     * The stream URL of the first broadcast served by the station stub, expected in the service
     * intent.
     */
    private val stream = "http://radio.example/nagrania/poranek-1612.mp3"

    @Before
    fun media() {
        // Sets a 1_800_000 ms duration and a 0 ms prepare delay for every data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_800_000, 0) }
    }

    /**
     * Idles first so the RecyclerView lays out the rows of a newly set adapter. The !! fails the
     * test if the position has no view.
     */
    private fun row(list: RecyclerView, position: Int): View {
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun listsProgrammesThenBroadcastsAndPlaysOne() {
        station().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val list = activity.vp_container.findViewById<RecyclerView>(R.id.rv_archive)
            // Waits until the stub's two programmes are shown.
            idleUntil { list.adapter?.itemCount == 2 }
            assertEquals("Wieczór piłkarski", text(row(list, 1), R.id.tv_author))

            // The spinner shows as soon as a programme is tapped, and hides once the broadcast
            // list replaces the programmes.
            row(list, 0).performClick()
            val loading = activity.vp_container.findViewById<View>(R.id.pb_loading)
            assertEquals(View.VISIBLE, loading.visibility)
            idleUntil { list.adapter is BroadcastAdapter }
            assertEquals(View.GONE, loading.visibility)
            assertEquals(2, list.adapter!!.itemCount)
            val broadcast = row(list, 0)
            // Title, date and time as the first broadcast row shows them.
            assertEquals(listOf("Poranek 16.12", "12-16", "07:00"), listOf(R.id.tv_title, R.id.tv_date, R.id.tv_time).map { text(broadcast, it) })

            broadcast.performClick()
            val intent = startedService()
            assertEquals(ExoPlayerJobService::class.java.name, intent.component!!.className)
            assertEquals(stream, intent.getStringExtra(Constants.EXTRA_STREAM))
            // Playing an archive broadcast swaps the footer for the stop button and records the
            // archive flag in preferences.
            assertEquals(View.VISIBLE, activity.iv_stop.visibility)
            assertEquals(View.INVISIBLE, activity.ll_footer.visibility)
            assertTrue(prefs().getBoolean("pref_archive_being_played", false))

            // Back restores the two programmes from the kept model.
            activity.vp_container.findViewById<View>(R.id.rl_back).performClick()
            assertTrue(list.adapter is ArchiveAdapter)
            assertEquals(2, list.adapter!!.itemCount)
        }
    }

    /**
     * 1_800_000 ms shows as 00:30:00. After 90.5 s the elapsed time reads 00:01:30 and progress is
     * 90 / 1800 × 100 = 5. Dragging pauses playback. Releasing at 50 seeks to 900 s and resumes,
     * so one second later the time reads 00:15:01.
     */
    @Test
    fun playbackShowsTheTimesAndTheSeekBarSeeksByPercentage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(ExoPlayerJobService::class.java,
                Intent().putExtra(Constants.EXTRA_STREAM, stream)).create().startCommand(0, 1)
        idle()
        assertEquals("00:30:00", activity.tv_archive_audition_time_all.text.toString())
        assertEquals(View.VISIBLE, activity.seekBar.visibility)

        idleFor(90_500)
        assertEquals("00:01:30", activity.tv_archive_audition_time_current.text.toString())
        assertEquals(5, activity.seekBar.progress)

        val drag = shadowOf(activity.seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(activity.seekBar)
        // Starting a drag pauses, so RADIO_PLAYING is false while the thumb moves.
        assertFalse(prefs().getBoolean("RADIO_PLAYING", true))
        activity.seekBar.progress = 50
        drag.onStopTrackingTouch(activity.seekBar)
        assertTrue(prefs().getBoolean("RADIO_PLAYING", false))
        idleFor(1000)
        assertEquals("00:15:01", activity.tv_archive_audition_time_current.text.toString())
        assertEquals(50, activity.seekBar.progress)
        service.destroy()
    }

    /**
     * A stream-less broadcast starts no service, shows the no-stream toast and leaves the footer
     * visible.
     */
    @Test
    fun broadcastWithoutStreamPlaysNothingAndSaysSo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val archive = activity.fragmentManager.fragments.filterIsInstance<ArchiveFragment>().single()
        archive.broadcastClicked(BroadcastModel("Poranek", "2026-12-16 07:00:00", ""))
        assertNull(startedService())
        assertEquals(app().getString(R.string.archive_no_stream), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.ll_footer.visibility)
    }

    /**
     * After an archive plays, stop sends the power extra and restores the live-mode controls:
     * footer visible, stop and seek bar hidden, play icon.
     */
    @Test
    fun stopButtonPowersOffAndBringsTheFooterBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.archivePlayed(BroadcastModel("Poranek", "2026-12-16 07:00:00", ""))
        activity.iv_stop.performClick()
        assertTrue(startedService().getBooleanExtra(Constants.EXTRA_POWER, false))
        assertEquals(View.VISIBLE, activity.ll_footer.visibility)
        assertEquals(View.INVISIBLE, activity.iv_stop.visibility)
        assertEquals(View.INVISIBLE, activity.seekBar.visibility)
        assertEquals(R.drawable.bg_play, shadowOf(activity.iv_play.drawable).createdFromResId)
    }

    /**
     * The same leftover preferences are ignored and the duration cleared on a cold start. They are
     * used when the service is reported running: 3_725_000 ms is 1 h 2 min 5 s, so the time reads
     * 01:02:05.
     */
    @Test
    fun stateComesBackFromThePrefsOnlyWhileTheServiceRuns() {
        fun leftover() = prefs().edit().putBoolean("RADIO_PLAYING", true).putBoolean("pref_archive_being_played", true)
                .putLong("pref_archive_duration", 3_725_000).commit()
        leftover()
        val cold = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.INVISIBLE, cold.iv_stop.visibility)
        // Without a running service the leftover duration is removed rather than shown.
        assertFalse(prefs().contains("pref_archive_duration"))

        leftover()
        val running = ActivityManager.RunningServiceInfo()
        running.service = android.content.ComponentName(app(), ExoPlayerJobService::class.java)
        // Makes ActivityManager report ExoPlayerJobService as running for the next activity.
        shadowOf(app().getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("01:02:05", activity.tv_archive_audition_time_all.text.toString())
        assertEquals(View.VISIBLE, activity.iv_stop.visibility)
        assertEquals(View.VISIBLE, activity.seekBar.visibility)
        assertEquals(View.INVISIBLE, activity.ll_footer.visibility)
        assertEquals(R.drawable.bg_pause, shadowOf(activity.iv_play.drawable).createdFromResId)
    }
}
