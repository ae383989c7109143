/*
 * Stands in for the device around the app in Robolectric tests. install registers a key store
 * provider, decides which media sources a MediaPlayer can prepare, sets the ring volume and
 * creates MainActivity, and it must run before settle, which relies on main. uninstall removes the
 * provider and its stored keys. push delivers a data message as a broadcast. settle then drives
 * the main looper and turns each started service or activity into a live controller, keeping the
 * service and main activity in shared fields across calls.
 */
package jp.nekodeau.nekodeau

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.security.Security
import java.time.Duration

/** Plays the system's part under Robolectric: the key store, media, and starting what the app asks for. */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()
    var service: ServiceController<NativeCallService>? = null
    var main: ActivityController<MainActivity>? = null

    /**
     * By default every source prepares as a one-second clip with no delay; a provider that returns
     * null for a source makes that source fail to prepare.
     */
    fun install(media: (DataSource) -> ShadowMediaPlayer.MediaInfo? = { ShadowMediaPlayer.MediaInfo(1000, 0) }) {
        Security.addProvider(AndroidKeyStoreProvider())
        ShadowMediaPlayer.setMediaInfoProvider(media)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // The service controller is dropped so that, after a reinstall, settle builds a fresh one.
        service = null
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun uninstall() {
        Security.removeProvider("AndroidKeyStore")
        AndroidKeyStoreProvider.keys.clear()
    }

    fun push(vararg extras: Pair<String, String>) = app.sendBroadcast(
        Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .apply { extras.forEach { putExtra(it.first, it.second) } }
    )

    /** Runs the main looper and hands on started services, stopped services and started activities. */
    fun settle(): NativeIncomingActivity? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val shadow = shadowOf(app)
        shadow.nextStartedService?.let {
            // The existing controller is reused, so repeated start commands reach one service
            // instance, as they would on a device.
            service = (service ?: Robolectric.buildService(NativeCallService::class.java).create())
                .withIntent(it).startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        // The service is torn down both when another component stopped it and when it stopped
        // itself.
        if (shadow.nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
        val started = shadow.nextStartedActivity ?: return null
        // An intent aimed at MainActivity goes to the existing instance as a new intent, and
        // settle recurses to handle whatever that delivery started in turn.
        if (started.component?.className == MainActivity::class.java.name) {
            main!!.newIntent(started)
            return settle()
        }
        return Robolectric.buildActivity(NativeIncomingActivity::class.java, started).setup().get()
    }
}
