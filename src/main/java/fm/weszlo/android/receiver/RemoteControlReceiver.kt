/*
 * Turns two custom broadcast actions into start requests for the player service. It picks the job
 * service class with a foreground start on Android O and newer, and ExoPlayerService otherwise.
 * ACTION_PLAY starts the service with no extras, while ACTION_POWER adds EXTRA_POWER set to true,
 * and the service alone decides how to react. Any other action, or none, is ignored.
 */
package fm.weszlo.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import fm.weszlo.android.Constants
import fm.weszlo.android.service.ExoPlayerJobService
import fm.weszlo.android.service.ExoPlayerService

class RemoteControlReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (intent.action != null) {

            if (intent.action == ACTION_PLAY) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val i = Intent(context, ExoPlayerJobService::class.java)
                    context.startForegroundService(i)
                } else {
                    val i = Intent(context, ExoPlayerService::class.java)
                    context.startService(i)
                }

            }

            if (intent.action == ACTION_POWER) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val i = Intent(context, ExoPlayerJobService::class.java)
                    i.putExtra(Constants.EXTRA_POWER, true)
                    context.startForegroundService(i)
                } else {
                    val i = Intent(context, ExoPlayerService::class.java)
                    i.putExtra(Constants.EXTRA_POWER, true)
                    context.startService(i)
                }

            }

        }

    }

    /**
     * These constants are private, so intents aimed at this receiver must carry these exact
     * literal action strings.
     */
    companion object {
        private const val ACTION_PLAY = "pl.sampledev.weszlofm.ACTION_PLAY"
        private const val ACTION_POWER = "pl.sampledev.weszlofm.ACTION_POWER"
    }

}
