package fm.weszlo.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View

import fm.weszlo.android.activity.MainActivity
import fm.weszlo.android.service.ExoPlayerJobService
import fm.weszlo.android.stubs.StationServer

import java.io.File
import java.io.FileOutputStream
import java.time.Duration

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's start on Robolectric, its host here: WeszloFM and MainActivity come up from the
 * manifest against the station's sample servers in stubs/station, each page opens and is saved
 * as target/start-<page>.png, and the footer's track and the lists' rows are printed. Not part of
 * the test run: `mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        StationServer(File("stubs/station")).use { server ->
            server.useAsProxy()
            // The host's media: every stream prepares at once, an archive lasting half an hour.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_800_000, 0) }

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val lists = activity.vp_container.let { pager ->
                listOf(R.id.rv_archive, R.id.rv_auditions).map { pager.findViewById<RecyclerView>(it) }
            }
            idleUntil { activity.tv_title.text.isNotEmpty() && lists.all { it.adapter != null } }

            activity.iv_play.performClick()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            Robolectric.buildService(ExoPlayerJobService::class.java, started).create().startCommand(0, 1)
            idleUntil { true }

            mapOf("live" to activity.ll_live, "archive" to activity.ll_archive,
                    "schedule" to activity.ll_schedule, "clock" to activity.ll_clock).forEach { (name, tab) ->
                tab.performClick()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                screenshot(activity.window.decorView, File("target/start-$name.png"))
            }
            println("Footer: ${activity.tv_author.text} / ${activity.tv_title.text}")
            println("Playing: " + PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("RADIO_PLAYING", false))
            println("Archive rows: ${lists[0].adapter!!.itemCount}, schedule rows: ${lists[1].adapter!!.itemCount}")
            println("Screenshots: target/start-{live,archive,schedule,clock}.png")
        }
    }

    private fun idleUntil(done: () -> Boolean) {
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The first draw is the frame in which the pager ends its scroll and highlights the tab.
        view.draw(Canvas(bitmap))
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
