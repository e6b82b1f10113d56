/*
 * Tests the clock page's daily alarm under Robolectric. The time picker and switch store the time
 * in default preferences and schedule a repeating AlarmManager alarm. A boot broadcast re-arms the
 * alarm, or leaves it off, from the same preferences. Firing the alarm starts the player service
 * and vibrates. AlarmService toggles the live stream on each start. Every clock() call builds a
 * fresh MainActivity, so a second call shows what a new screen restores from preferences. Alarm
 * state is read through Robolectric's shadow AlarmManager.
 */
package fm.weszlo.android

import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.os.Vibrator
import android.support.v7.widget.SwitchCompat
import android.widget.TimePicker

import fm.weszlo.android.activity.MainActivity
import fm.weszlo.android.service.AlarmService
import fm.weszlo.android.service.ExoPlayerJobService

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    /**
     * A getter, so every read takes the shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(app().getSystemService(AlarmManager::class.java))

    /**
     * Returns the time picker and alarm switch from the pager of a newly built activity.
     */
    private fun clock(): Pair<TimePicker, SwitchCompat> {
        val pager = Robolectric.buildActivity(MainActivity::class.java).setup().get().vp_container
        return pager.findViewById<TimePicker>(R.id.time_picker) to pager.findViewById<SwitchCompat>(R.id.switch_alarm)
    }

    /**
     * Reduces a trigger time to local hour and minute, so checks don't depend on the day. For
     * example, a trigger at 07:05 tomorrow yields 7 to 5.
     */
    private fun at(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.let {
        it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE)
    }

    /**
     * Switching on stores the time, toasts it and schedules a daily repeat. A new screen shows the
     * same time and state. Editing the time afterwards disarms everything.
     */
    @Test
    fun switchSetsTheDailyAlarmShowsItAgainAndATimeChangeCancelsIt() {
        val (picker, switch) = clock()
        picker.currentHour = 7
        picker.currentMinute = 5
        switch.isChecked = true
        assertEquals("Ustawiono alarm na 7:05", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, 7, 5), listOf(prefs().getBoolean("alarm_set", false), prefs().getInt("alarm_hour", 0), prefs().getInt("alarm_minute", 0)))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(7 to 5, at(alarm.triggerAtTime))

        val (shownPicker, shownSwitch) = clock()
        assertTrue(shownSwitch.isChecked)
        assertEquals(7 to 5, shownPicker.currentHour to shownPicker.currentMinute)

        // Moving the minute from 5 to 6 unchecks the switch, cancels the alarm, clears alarm_set
        // and removes both stored fields.
        shownPicker.currentMinute = 6
        assertFalse(shownSwitch.isChecked)
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(prefs().getBoolean("alarm_set", true))
        assertFalse(prefs().contains("alarm_hour") || prefs().contains("alarm_minute"))
    }

    /**
     * A time one minute in the past must fire tomorrow, not at once.
     */
    @Test
    fun aTimeAlreadyPastRollsToTomorrow() {
        val (picker, switch) = clock()
        val (hour, minute) = at(System.currentTimeMillis() - 60_000)
        picker.currentHour = hour
        picker.currentMinute = minute
        switch.isChecked = true
        // For example, at 10:00:30 with the picker at 9:59 the trigger is tomorrow at about 9:59,
        // roughly 23 h 59 min away. That lies inside the 23 h to 24 h window checked next.
        val wait = alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()
        assertTrue(wait in 23 * AlarmManager.INTERVAL_HOUR..AlarmManager.INTERVAL_DAY)
    }

    @Test
    fun bootRearmsTheAlarmWhichStartsThePlayerAndVibrates() {
        // commit writes synchronously, so the preferences are in place before the boot broadcast
        // reads them.
        prefs().edit().putBoolean("alarm_set", true).putInt("alarm_hour", 6).putInt("alarm_minute", 30).commit()
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(6 to 30, at(alarm.triggerAtTime))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())

        // Sending the alarm's PendingIntent stands for the alarm going off.
        alarm.operation!!.send()
        idle()
        assertEquals(ExoPlayerJobService::class.java.name, startedService().component!!.className)
        assertEquals(500L, shadowOf(app().getSystemService(Vibrator::class.java)).milliseconds)
    }

    /**
     * With alarm_set false, a boot schedules nothing.
     */
    @Test
    fun bootLeavesACancelledAlarmOff() {
        prefs().edit().putBoolean("alarm_set", false).commit()
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun alarmServiceTogglesTheLiveStream() {
        val sources = mutableListOf<DataSource>()
        // Every data source handed to the media player is recorded. A 1 ms duration and a 0 ms
        // prepare delay let each start finish at once.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(1, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val events = Events().also { EventBus.getDefault().register(it) }
        // Three starts follow, the last through onStartCommand with a null intent.
        val service = Robolectric.buildService(AlarmService::class.java, Intent()).create().startCommand(0, 1)
        service.startCommand(0, 2)
        // A sticky restart after the process was killed brings no intent.
        (service.get() as Service).onStartCommand(null, Service.START_FLAG_RETRY, 3)
        EventBus.getDefault().unregister(events)
        // Only one source is set across all three toggles, which means the same player is paused
        // and resumed rather than rebuilt.
        assertEquals(listOf(DataSource.toDataSource(Constants.STREAM_URL)), sources)
        // Each start flips playback: on, off, and on again, even for the null-intent retry.
        assertEquals(listOf(true, false, true), events.got.map { it.playing })
        service.destroy()
        // Exactly one player was created, and destroying the service ends it.
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })
    }
}
