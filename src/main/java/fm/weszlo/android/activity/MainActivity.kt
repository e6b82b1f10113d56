/*
 * Runs the main screen of the radio app: a four-page ViewPager with its tab bar, a play/stop
 * footer, and an archive seek bar with elapsed and total time labels. Playback is delegated to a
 * player service picked by SDK level: ExoPlayerJobService started in the foreground on Android O
 * and later, ExoPlayerService otherwise. Playback state is kept in default SharedPreferences;
 * onCreate clears it when no player service is running, and onResume reads it to rebuild the
 * controls. MessageEvents from the EventBus update the controls while the activity is started, and
 * seek bar drags go back out as DragEvents.
 */
package fm.weszlo.android.activity

import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.SeekBar

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fm.weszlo.android.Constants
import fm.weszlo.android.R
import fm.weszlo.android.adapter.SectionsPagerAdapter
import fm.weszlo.android.entity.BroadcastModel
import fm.weszlo.android.entity.DragEvent
import fm.weszlo.android.entity.MainModel
import fm.weszlo.android.entity.MessageEvent
import fm.weszlo.android.fragment.ArchiveFragment
import fm.weszlo.android.fragment.LiveFragment
import fm.weszlo.android.net.GetArchiveAsyncTask
import fm.weszlo.android.service.ExoPlayerJobService
import fm.weszlo.android.service.ExoPlayerService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity(), LiveFragment.Companion.LiveListener, GetArchiveAsyncTask.GetArchiveResponseListener, ArchiveFragment.Companion.OnArchiveListener {

    /**
     * Length of the playing archive in milliseconds, set only by setupDuration; it is the divisor
     * for seek bar progress, so it stays null until a duration is read from preferences or arrives
     * in a MessageEvent.
     */
    private var archiveDuration: Long? = null
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setListeners()
        renderViews()
        // With no player service alive, any stored playback state is left over from an earlier
        // run, so it is reset before onResume reads it; otherwise a pause icon or archive controls
        // would show while nothing plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isMyServiceRunning(ExoPlayerJobService::class.java)) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                        .remove(Constants.PREFERENCE_ARCHIVE_DURATION)
                        .putBoolean("RADIO_PLAYING", false)
                        .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)
                        .apply()
            }
        } else {
            if (!isMyServiceRunning(ExoPlayerService::class.java)) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                        .remove(Constants.PREFERENCE_ARCHIVE_DURATION)
                        .putBoolean("RADIO_PLAYING", false)
                        .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)
                        .apply()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so events are handled only while the activity is
        // visible; events missed meanwhile are made up for by onResume reading the saved
        // preferences.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // The track info is fetched again on every resume, so the shown title refreshes each time
        // the screen comes back.
        GetArchiveAsyncTask(this).execute(Constants.ARCHIVE_URL)
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("RADIO_PLAYING", false)) {
            iv_play.setImageResource(R.drawable.bg_pause)
        } else {
            iv_play.setImageResource(R.drawable.bg_play)
        }
        // The duration is stored only by onMessageEvent and removed in onCreate when no service
        // runs; a stored 3,725,000 ms is shown as 01:02:05, with the UTC zone keeping the device
        // offset out of the formatted length.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(Constants.PREFERENCE_ARCHIVE_DURATION)) {
            archiveDuration = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.PREFERENCE_ARCHIVE_DURATION, 0L)
            setupDuration(archiveDuration!!)
            val locale = Locale("PL")
            val formatter = SimpleDateFormat("HH:mm:ss", locale)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            tv_archive_audition_time_all.text = formatter.format(Date(archiveDuration!!))
        }
        // Restores the archive layout: footer hidden, stop button, seek bar and both time labels
        // shown.
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, false)) {
            ll_footer.visibility = View.INVISIBLE
            iv_stop.visibility = View.VISIBLE
            seekBar.visibility = View.VISIBLE
            tv_archive_audition_time_all.visibility = View.VISIBLE
            tv_archive_audition_time_current.visibility = View.VISIBLE
        }
    }


    /**
     * Scans every running service and matches the fully qualified class name; Integer.MAX_VALUE
     * removes any cap on how many entries are returned.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val mActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in mActivityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun setListeners() {
        iv_play.setOnClickListener{
            playService()
        }
        // Stopping sends the same service an intent with EXTRA_POWER set, using the same SDK split
        // as playService, then switches the UI back to the live layout at once without waiting for
        // a MessageEvent.
        iv_stop.setOnClickListener{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(applicationContext, ExoPlayerJobService::class.java)
                intent.putExtra(Constants.EXTRA_POWER, true)
                applicationContext.startForegroundService(intent)
            } else {
                val intent = Intent(applicationContext, ExoPlayerService::class.java)
                intent.putExtra(Constants.EXTRA_POWER, true)
                applicationContext.startService(intent)
            }
            tv_archive_audition_time_current.visibility = View.INVISIBLE
            tv_archive_audition_time_all.visibility = View.INVISIBLE
            seekBar.visibility = View.INVISIBLE
            iv_stop.visibility = View.INVISIBLE
            ll_footer.visibility = View.VISIBLE
            iv_play.setImageResource(R.drawable.bg_play)
        }
    }

    /**
     * Shared by the play button and the live page's onPlayClicked; it announces the current labels
     * as playing, then starts the service with no extras. On O and later startForegroundService is
     * used, which obliges the service to call startForeground soon after starting.
     */
    private fun playService() {
        sendBroadcastToBluetooth(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(applicationContext, ExoPlayerJobService::class.java)
            applicationContext.startForegroundService(intent)
        } else {
            val intent = Intent(applicationContext, ExoPlayerService::class.java)
            applicationContext.startService(intent)
        }
    }

    /**
     * Callback for the GetArchiveAsyncTask started in onResume; the whole body is parsed as one
     * MainModel.
     */
    override fun archiveReceived(response: String) {
        try {
            // A body that is not the status (malformed, not JSON or empty) prints its stack trace
            // and leaves the shown track unchanged.
            renderTrack(Gson().fromJson<MainModel>(response, object : TypeToken<MainModel>() {}.type))
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    // Publishes track metadata so connected Bluetooth devices can display it
    private fun sendBroadcastToBluetooth(isPlaying: Boolean,
                                         author:String = tv_author.text.toString(),
                                         title:String = tv_title.text.toString()) {

        // Uses the stock music player's metadata action and extras; the default arguments read the
        // labels at call time, so they carry whatever renderTrack last displayed, with the title
        // sent as both album and track.
        val i = Intent("com.android.music.metachanged")
        i.putExtra("artist", author)
        i.putExtra("album", title)
        i.putExtra("track", title)
        i.putExtra("playing", isPlaying)
        sendBroadcast(i)
    }

    private fun renderTrack(mainModel: MainModel) {
        // The station sends the track as one "artist - title" string.
        tv_author.text = mainModel.currentTrack.title.substringBefore(" - ")
        tv_title.text = mainModel.currentTrack.title.substringAfter(" - ")
        // The selected state is what lets a TextView with marquee ellipsizing scroll long text.
        tv_author.isSelected = true
        tv_title.isSelected = true
    }

    /**
     * Called when an archive item is played; its name is sent as both artist and title, and the
     * flag is saved so onResume can restore the archive layout. The seek bar and times appear only
     * once setupDuration runs.
     */
    override fun archivePlayed(broadcastModel: BroadcastModel) {
        sendBroadcastToBluetooth(true, broadcastModel.name, broadcastModel.name)
        iv_stop.visibility = View.VISIBLE
        ll_footer.visibility = View.INVISIBLE
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Constants.PREFERENCE_ARCHIVE_BEING_PLAYED, true)
                .apply()
    }

    /**
     * MAIN delivery keeps view updates on the UI thread; each nullable field is handled on its
     * own, so one event may change the icon, the duration and the position together.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        event.playing?.let {
            if (it) {
                sendBroadcastToBluetooth(true)
                iv_play.setImageResource(R.drawable.bg_pause)
            } else {
                sendBroadcastToBluetooth(false)
                iv_play.setImageResource(R.drawable.bg_play)
            }
        }
        // The duration is persisted so the seek bar and total time can be rebuilt in onResume
        // after the activity is recreated.
        event.duration?.let {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong(Constants.PREFERENCE_ARCHIVE_DURATION, it)
                    .apply()
            setupDuration(it)
        }
        // Requires a duration to have arrived first; multiplying before dividing keeps precision,
        // e.g. 90,000 ms of 3,600,000 ms gives 9,000,000 / 3,600,000 = 2, truncated from 2.5.
        event.currentTime?.let {
            val formatter = SimpleDateFormat("HH:mm:ss", Locale("PL"))
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            tv_archive_audition_time_current.text = formatter.format(Date(it))
            // Progress is shown as a percentage of the archive duration
            seekBar.progress = ((it * 100) / archiveDuration!!).toInt()
        }
    }

    /**
     * Each call replaces the previous seek bar listener instead of adding another and resets
     * progress to 0. The listener remembers the latest progress; touching posts DragEvent(false),
     * and releasing posts DragEvent(true) with that value, in the same percent units
     * onMessageEvent writes.
     */
    private fun setupDuration(duration: Long) {
        archiveDuration = duration
        seekBar.visibility = View.VISIBLE
        seekBar.progress = 0
        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            var percent = 0
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                percent = progress
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                EventBus.getDefault().post(DragEvent(false))
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                EventBus.getDefault().post(DragEvent(true, percent))
            }
        })
        val formatter = SimpleDateFormat("HH:mm:ss", Locale("PL"))
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        tv_archive_audition_time_all.visibility = View.VISIBLE
        tv_archive_audition_time_current.visibility = View.VISIBLE
        tv_archive_audition_time_all.text = formatter.format(Date(duration))
    }

    private fun renderViews() {
        // Tab clicks select pages 0 to 3, and an offscreen limit of 4 keeps every page's fragment
        // alive while switching.
        sectionsPagerAdapter = SectionsPagerAdapter(fragmentManager, true)
        ll_live.setOnClickListener {
            vp_container.currentItem = 0
        }
        ll_archive.setOnClickListener {
            vp_container.currentItem = 1
        }
        ll_schedule.setOnClickListener {
            vp_container.currentItem = 2
        }
        ll_clock.setOnClickListener {
            vp_container.currentItem = 3
        }
        vp_container.offscreenPageLimit = 4
        vp_container.adapter = sectionsPagerAdapter
        vp_container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // onPageScrolled reports the leftmost visible page, so the highlight follows a
                // drag as it happens: moving from page 1 toward page 2 keeps Archive highlighted
                // until page 2 fully settles.
                when(position) {
                    0 -> highlightLiveTab()
                    1 -> highlightArchiveTab()
                    2 -> highlightScheduleTab()
                    3 -> highlightClockTab()
                }
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    /**
     * Invoked by the live page's play control; it starts playback the same way as the footer play
     * button.
     */
    override fun onPlayClicked() {
        playService()
    }

    /**
     * Each highlight method sets exactly one tab icon to active and the other three to inactive,
     * so the call order never matters.
     */
    private fun highlightLiveTab() {
        iv_live.setImageResource(R.drawable.ic_live_active)
        iv_archive.setImageResource(R.drawable.ic_archive_inactive)
        iv_schedule.setImageResource(R.drawable.ic_schedule_inactive)
        iv_clock.setImageResource(R.drawable.ic_clock_inactive)

    }
    private fun highlightArchiveTab() {
        iv_live.setImageResource(R.drawable.ic_live_inactive)
        iv_archive.setImageResource(R.drawable.ic_archive_active)
        iv_schedule.setImageResource(R.drawable.ic_schedule_inactive)
        iv_clock.setImageResource(R.drawable.ic_clock_inactive)

    }
    private fun highlightScheduleTab() {
        iv_live.setImageResource(R.drawable.ic_live_inactive)
        iv_archive.setImageResource(R.drawable.ic_archive_inactive)
        iv_schedule.setImageResource(R.drawable.ic_schedule_active)
        iv_clock.setImageResource(R.drawable.ic_clock_inactive)

    }
    private fun highlightClockTab() {
        iv_live.setImageResource(R.drawable.ic_live_inactive)
        iv_archive.setImageResource(R.drawable.ic_archive_inactive)
        iv_schedule.setImageResource(R.drawable.ic_schedule_inactive)
        iv_clock.setImageResource(R.drawable.ic_clock_active)

    }
}
