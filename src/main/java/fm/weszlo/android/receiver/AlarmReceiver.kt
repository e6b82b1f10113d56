/*
 * Handles the radio alarm broadcast and device boot, reading all of its state from the default
 * shared preferences. When ALARM_SET is true, an ACTION_ALARM broadcast starts the player service
 * and the device vibrates. On boot, the daily repeating AlarmManager entry is rebuilt, and it
 * later sends ACTION_ALARM back to this same receiver. Neither path does anything unless ALARM_SET
 * is true.
 */
package fm.weszlo.android.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.v4.content.WakefulBroadcastReceiver

import fm.weszlo.android.Constants
import fm.weszlo.android.service.ExoPlayerJobService
import fm.weszlo.android.service.ExoPlayerService

import java.util.Calendar

class AlarmReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // While "alarm_set" is true, the vibration below runs for any action that reaches this
        // receiver, boot included.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.ALARM_SET, false)) {

            if (intent.action == ACTION_ALARM) {

                // From Android O, background apps may not start plain services, so a foreground
                // start of the job service class is used there. Older versions call startService
                // on ExoPlayerService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val serviceIntent = Intent(context, ExoPlayerJobService::class.java)
                    context.startForegroundService(serviceIntent)
                } else {
                    val serviceIntent = Intent(context, ExoPlayerService::class.java)
                    context.startService(serviceIntent)
                }

            }

            // vibrate takes milliseconds, so this is a half-second buzz.
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(500)

        }

        // AlarmManager entries do not survive a reboot, so the daily alarm is rebuilt here from
        // the stored hour and minute.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED
            && PreferenceManager.getDefaultSharedPreferences(context).contains(Constants.ALARM_SET)
            && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.ALARM_SET, false)) {

            val alarmManager = context.applicationContext
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val alarmReceiverIntent = Intent(context.applicationContext, AlarmReceiver::class.java)
            alarmReceiverIntent.action = ACTION_ALARM

            // Request code 237 plus this intent identify the PendingIntent. FLAG_UPDATE_CURRENT
            // reuses a matching one and updates its extras rather than creating a second alarm
            // target.
            val alarmIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                237,
                alarmReceiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()

            // If either stored time field is missing, nothing is scheduled even though the flag is
            // set.
            if(PreferenceManager.getDefaultSharedPreferences(context).contains(Constants.ALARM_HOUR)
                && PreferenceManager.getDefaultSharedPreferences(context).contains(Constants.ALARM_MINUTE)) {

                // Seconds and milliseconds are zeroed, so the alarm fires at the start of the
                // chosen minute.
                calendar.set(Calendar.HOUR_OF_DAY, PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.ALARM_HOUR, 0))
                calendar.set(Calendar.MINUTE, PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.ALARM_MINUTE, 0))
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // Move to the next day if the time has already passed today
                if (calendar.timeInMillis < System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                }

                // RTC_WAKEUP wakes the device at wall-clock time. For example, with an alarm at
                // 07:00 and a boot at 09:30, today's 07:00 has passed, so the first trigger is
                // 07:00 tomorrow and then every INTERVAL_DAY (24 hours) after.
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent)

            }

        }

    }

    companion object {
        /**
         * The action string matched above and set on the scheduled intent, so the alarm fires back
         * into this receiver.
         */
        val ACTION_ALARM = "pl.sampledev.weszlofm.ACTION_ALARM"
    }

}
