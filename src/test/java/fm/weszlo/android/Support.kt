package fm.weszlo.android

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager

import fm.weszlo.android.entity.MessageEvent
import fm.weszlo.android.stubs.StationServer

import java.io.File
import java.time.Duration

import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app(): Application = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app())

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until done holds, while the fetches run on their own threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

/** The sample station of stubs/station, reached through the app's own URLs. */
fun station(root: File = File("stubs/station")) = StationServer(root).apply { useAsProxy() }

fun startedService() = shadowOf(app()).nextStartedService

/** Collects the MessageEvents that the services post. */
class Events {
    val got = mutableListOf<MessageEvent>()

    @Subscribe
    fun on(event: MessageEvent) {
        got += event
    }
}
