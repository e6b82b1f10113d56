/*
 * Drives MainActivity under Robolectric against the sample station, whose server answers the app's
 * own HTTP URLs with stored files. The first test waits for today's schedule, checks row texts,
 * the live badge and time colours, then switches to tomorrow and follows a row's link. The second
 * destroys the screen while its fetches are held back, then lets them finish. Each test opens the
 * station with use, so its server stops when the test ends.
 */
package fm.weszlo.android

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import fm.weszlo.android.activity.MainActivity

import java.util.concurrent.CountDownLatch

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {

    @Test
    fun listsTodayStylesLiveAndFutureTogglesTomorrowAndOpensALink() {
        station().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val list = activity.vp_container.findViewById<RecyclerView>(R.id.rv_auditions)
            // Fetches run off the main thread, so this polls the main looper until the three rows
            // arrive, failing after 200 tries.
            idleUntil { list.adapter?.itemCount == 3 }
            // Lays out the rows; findViewHolderForAdapterPosition returns null for rows not yet
            // laid out, and the !! below would throw.
            idle()
            val rows = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            fun text(row: Int, id: Int) = rows[row].findViewById<TextView>(id)
            assertEquals(listOf("06:00", "Redakcja", "Serwis & pogoda"),
                    listOf(R.id.tv_audition_time, R.id.tv_author, R.id.tv_title).map { text(0, it).text.toString() })
            assertEquals("Wieczór piłkarski", text(2, R.id.tv_title).text.toString())

            val colour = { id: Int -> app().resources.getColor(id) }
            assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.tv_audition_live).visibility })
            assertEquals(colour(R.color.colorAccent), (rows[1].findViewById<View>(R.id.rl_audition_hour).background as ColorDrawable).color)
            // Rows run past, live, future, so the time colours are grey, white, then the future
            // colour.
            assertEquals(listOf(colour(R.color.grey), colour(R.color.white), colour(R.color.future)),
                    (0..2).map { text(it, R.id.tv_audition_time).currentTextColor })

            activity.vp_container.findViewById<View>(R.id.rl_schedule_tomorrow).performClick()
            // Asserted at once with no polling, so tomorrow's rows must be ready when the click
            // returns.
            assertEquals(2, list.adapter!!.itemCount)
            assertEquals(View.VISIBLE, activity.vp_container.findViewById<View>(R.id.rl_schedule_today).visibility)

            idle()
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val view = shadowOf(app()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(Uri.parse("http://radio.example/audycja/poranek/"), view.data)
        }
    }

    @Test
    fun aScheduleThatArrivesAfterTheScreenIsGoneIsDropped() {
        station().use {
            // Fetches run one at a time: the screens' fetches wait behind the gate until the
            // screens are gone, and the last task ends after they have handed on their results.
            val gate = CountDownLatch(1)
            val drained = CountDownLatch(1)
            AsyncTask.execute { gate.await() }
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            gate.countDown()
            // AsyncTask.execute runs tasks one at a time, so this one counts down only after the
            // screens' fetches end.
            AsyncTask.execute { drained.countDown() }
            drained.await()
            // Runs the results the fetches posted to the main looper; the test fails only if
            // handling them after destroy throws.
            idle()
        }
    }
}
