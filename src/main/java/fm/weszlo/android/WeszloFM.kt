/*
 * Application subclass whose onCreate registers a RemoteControlReceiver for two custom actions and
 * initializes Crashlytics via Fabric.
 */
package fm.weszlo.android

import android.app.Application
import android.content.IntentFilter
import android.os.Build

import com.crashlytics.android.Crashlytics

import fm.weszlo.android.receiver.RemoteControlReceiver

import io.fabric.sdk.android.Fabric

class WeszloFM: Application() {
    override fun onCreate() {
        super.onCreate()
        // Both steps sit inside this check, so devices below Android O get neither the receiver
        // nor crash reporting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (IntentFilter().apply {
                addAction("pl.sampledev.weszlofm.ACTION_PLAY")
                addAction("pl.sampledev.weszlofm.ACTION_POWER")
            }).apply { registerReceiver(RemoteControlReceiver(), this) }
            Fabric.with(this, Crashlytics())
        }
    }
}
