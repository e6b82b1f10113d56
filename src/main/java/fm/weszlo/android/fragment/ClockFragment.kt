/*
 * Lets the user pick a daily alarm time and toggle it, scheduling a repeating AlarmManager
 * broadcast to AlarmReceiver. onCreateView restores the switch and time from default shared
 * preferences and wires the switch to setAlarm or cancelAlarm. Both build PendingIntents with the
 * same request code, component and action, so a cancel finds the alarm that was set. Both also
 * keep the ALARM_SET, ALARM_HOUR and ALARM_MINUTE preferences in step with the scheduled alarm.
 */
package fm.weszlo.android.fragment

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.SwitchCompat
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TimePicker
import android.widget.Toast
import fm.weszlo.android.Constants
import fm.weszlo.android.R
import fm.weszlo.android.receiver.AlarmReceiver
import java.util.Calendar

class ClockFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_clock, container, false)

        val time_picker = rootView.findViewById<TimePicker>(R.id.time_picker)
        val ll_repeat = rootView.findViewById<LinearLayout>(R.id.ll_repeat)
        val switch_alarm = rootView.findViewById<SwitchCompat>(R.id.switch_alarm)

        // Restores state only when a saved alarm is marked active; a missing hour or minute key
        // falls back to the current time.
        if (PreferenceManager.getDefaultSharedPreferences(activity).contains(Constants.ALARM_SET)) {
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Constants.ALARM_SET, false)) {
                val calendar = Calendar.getInstance()

                // Switch and picker are set before their listeners are attached below, so
                // restoring saved state neither reschedules the alarm nor unchecks the switch.
                switch_alarm.isChecked = true

                time_picker.currentHour =
                    PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.ALARM_HOUR, calendar.get(Calendar.HOUR_OF_DAY))
                time_picker.currentMinute =
                    PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.ALARM_MINUTE, calendar.get(Calendar.MINUTE))
            }
        }

        switch_alarm.setOnCheckedChangeListener { _, b ->
            if (b)
                setAlarm()
            else
                cancelAlarm()
        }

        ll_repeat.setOnClickListener { showRadioButtonDialog() }

        time_picker.setIs24HourView(true)

        // Any time edit unchecks the switch, which runs cancelAlarm if it was on, so the user must
        // switch it on again to schedule the new time.
        time_picker.setOnTimeChangedListener { view, hourOfDay, minute -> switch_alarm.isChecked = false }

        return rootView
    }

    private fun showRadioButtonDialog() {
    }

    @SuppressLint("NewApi")
    private fun setAlarm() {
        Log.i("TEST", "ALARM SET")
        val context = activity

        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
        intent.action = AlarmReceiver.ACTION_ALARM
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of creating a
        // second one.
        val alarmIntent = PendingIntent.getBroadcast(context.applicationContext, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmTime = Calendar.getInstance()
        alarmTime.timeInMillis = System.currentTimeMillis()
        // Today's date at the picked time with seconds and milliseconds zeroed; the picker is read
        // through the fragment's view, which needs onCreateView to have returned.
        alarmTime.apply {
            set(Calendar.HOUR_OF_DAY, view.findViewById<TimePicker>(R.id.time_picker).currentHour)
            set(Calendar.MINUTE, view.findViewById<TimePicker>(R.id.time_picker).currentMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // A time already past today moves to tomorrow: at 14:30 a pick of 07:15 becomes 07:15
        // tomorrow.
        if (alarmTime.timeInMillis < System.currentTimeMillis()) {
            alarmTime.add(Calendar.DAY_OF_YEAR, 1)
        }

        val hour = alarmTime.get(Calendar.HOUR_OF_DAY)
        val minute = alarmTime.get(Calendar.MINUTE)

        // Pads only the minute to two digits, so 7 and 5 show as 7:05.
        val minute_string = if (minute < 10) "0$minute" else minute.toString()

        Toast.makeText(context, "Ustawiono alarm na $hour:$minute_string", Toast.LENGTH_SHORT).show()

        // Saves the picked hour and minute rather than the full alarm date, which is what
        // onCreateView reads back.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(Constants.ALARM_SET, true)
            .putInt(Constants.ALARM_HOUR, view.findViewById<TimePicker>(R.id.time_picker).currentHour)
            .putInt(Constants.ALARM_MINUTE, view.findViewById<TimePicker>(R.id.time_picker).currentMinute)
            .apply()

        // Fires at the first alarm time by wall clock, waking the device, then every DAY_IN_MILLIS
        // after that.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.timeInMillis, DateUtils.DAY_IN_MILLIS, alarmIntent)
    }

    private fun cancelAlarm() {
        val context = activity

        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
        intent.action = AlarmReceiver.ACTION_ALARM
        // Must match the PendingIntent from setAlarm in component, action and request code, or the
        // cancel below would not find the scheduled alarm.
        val alarmIntent = PendingIntent.getBroadcast(context.applicationContext, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Preferences are rewritten only if an alarm was ever saved; the cancel below runs either
        // way.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(Constants.ALARM_SET)) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(Constants.ALARM_SET, false)
                .remove(Constants.ALARM_HOUR)
                .remove(Constants.ALARM_MINUTE)
                .apply()
        }

        alarmManager.cancel(alarmIntent)
    }

    companion object {


        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private val ARG_SECTION_NUMBER = "section_number"
        /**
         * Request code shared by setAlarm and cancelAlarm so both address one alarm.
         */
        private val ALARM_ID = 237

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        fun newInstance(sectionNumber: Int): ClockFragment {
            val fragment = ClockFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            // The section number travels in the arguments bundle, which Android keeps when it
            // recreates the fragment.
            fragment.arguments = args
            return fragment
        }
    }
}
