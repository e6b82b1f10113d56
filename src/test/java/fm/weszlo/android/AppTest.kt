/*
 * Checks the app's wiring under Robolectric. It covers the application class and the
 * RemoteControlReceiver registrations, the four-page pager with its tab highlighting, and the
 * footer's track from the station stub. It also checks that malformed bodies leave every screen
 * unchanged and that a failed fetch never reaches a listener. The network-dependent parts run
 * inside station(), which the tests close after use.
 */
package fm.weszlo.android

import android.support.v7.widget.RecyclerView
import android.view.View

import fm.weszlo.android.activity.MainActivity
import fm.weszlo.android.fragment.ArchiveFragment
import fm.weszlo.android.fragment.ScheduleFragment
import fm.weszlo.android.net.GetArchiveAsyncTask
import fm.weszlo.android.receiver.RemoteControlReceiver

import java.nio.file.Files

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Tabs are listed from clock to live while pages run the other way, so tab index i must land
     * on page 3 - i. For example, clock (0) lands on page 3 and live (3) on page 0.
     */
    @Test
    fun startsWithFourPagesAndHighlightsTheTappedTab() {
        assertTrue(app() is WeszloFM)
        // The manifest's registration and WeszloFM's, each for both actions.
        val remote = shadowOf(app()).registeredReceivers.filter { it.broadcastReceiver is RemoteControlReceiver }
        // One registration comes from the manifest and one from WeszloFM. Both must carry both
        // actions.
        assertEquals(2, remote.size)
        remote.forEach {
            assertTrue(it.intentFilter.hasAction("pl.sampledev.weszlofm.ACTION_PLAY"))
            assertTrue(it.intentFilter.hasAction("pl.sampledev.weszlofm.ACTION_POWER"))
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.vp_container
        assertEquals(4, pager.adapter!!.count)
        val tabs = listOf(activity.ll_clock, activity.ll_schedule, activity.ll_archive, activity.ll_live)
        val icons = listOf(activity.iv_clock, activity.iv_schedule, activity.iv_archive, activity.iv_live)
        val names = listOf("clock", "schedule", "archive", "live")
        val pages = listOf(R.id.time_picker, R.id.rv_auditions, R.id.rv_archive, R.id.iv_play)
        for (tab in tabs.indices) {
            tabs[tab].performClick()
            idleFor(1000)
            // Advances the pager's scroll before the page and the icons are checked.
            pager.computeScroll()
            assertEquals(3 - tab, pager.currentItem)
            assertNotNull(pager.findViewById<View>(pages[tab]))
            icons.forEachIndexed { icon, view ->
                val drawable = "ic_${names[icon]}_" + if (icon == tab) "active" else "inactive"
                assertEquals(drawable, app().resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId))
            }
        }
    }

    @Test
    fun footerShowsTheCurrentTrack() {
        station().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { activity.tv_title.text.isNotEmpty() }
            assertEquals("Poranek", activity.tv_title.text.toString())
            assertEquals("Kanał Sportowy", activity.tv_author.text.toString())
            activity.iv_play.performClick()
            // The play tap broadcasts metadata whose artist matches the author shown in the
            // footer.
            assertEquals("Kanał Sportowy", shadowOf(app()).broadcastIntents.last().getStringExtra("artist"))
        }
    }

    @Test
    fun malformedBodiesLeaveTheScreensAsTheyWere() {
        station().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val lists = listOf(R.id.rv_archive, R.id.rv_auditions).map { activity.vp_container.findViewById<RecyclerView>(it) }
            idleUntil { activity.tv_title.text.isNotEmpty() && lists.all { it.adapter != null } }
            val fragments = activity.fragmentManager.fragments
            // Both an empty body and an HTML body go to the activity, the archive fragment and the
            // schedule fragment.
            for (body in listOf("", "<html>")) {
                activity.archiveReceived(body)
                fragments.filterIsInstance<ArchiveFragment>().single().archiveReceived(body)
                fragments.filterIsInstance<ScheduleFragment>().single().scheduleReceived(body)
            }
            assertEquals("Poranek", activity.tv_title.text.toString())
            // Two programmes and three schedule rows, as loaded from the stub before the bad
            // bodies arrived.
            assertEquals(listOf(2, 3), lists.map { it.adapter!!.itemCount })
        }
    }

    /**
     * get() returns doInBackground's result, which is null unless the fetch succeeded. idle() then
     * runs onPostExecute.
     */
    @Test
    fun failedFetchHandsNothingOn() {
        val received = mutableListOf<String>()
        val listener = object : GetArchiveAsyncTask.GetArchiveResponseListener {
            override fun archiveReceived(response: String) {
                received += response
            }
        }
        val url = "http://public.radio.co/stations/s7d70a7895/status"
        val empty = Files.createTempDirectory("station").toFile()
        // A stub serving from an empty directory gives no body, so the result is null.
        station(empty).use { assertNull(GetArchiveAsyncTask(listener).execute(url).get()) }
        // Without any stub the fetch yields null as well.
        assertNull(GetArchiveAsyncTask(listener).execute(url).get())
        idle()
        // Neither failure reached the listener.
        assertEquals(emptyList<String>(), received)
        // With the station stub the body arrives, and exactly one response reaches the listener.
        station().use { assertNotNull(GetArchiveAsyncTask(listener).execute(url).get()) }
        idle()
        assertEquals(1, received.size)
    }
}
