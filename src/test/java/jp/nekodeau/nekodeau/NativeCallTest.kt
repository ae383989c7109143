/*
 * Checks the incoming-call path with one behaviour per test, each starting from a fresh
 * AppHost.install and ending with uninstall. Calls arrive through ring, which pushes a message
 * with call id call-<role> and settles to the incoming activity. Results are read back from
 * NativeCallStore, the running service's ringtone or a local ReceiptServer. Later tests drive the
 * app's numbered action classes directly with stub collaborators.
 */
package jp.nekodeau.nekodeau

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import app.dispatch.DispatchTask
import app.nativecall.ClickAction
import app.nativecall.DeferredAction
import app.nativecall.NativeCallRecorder
import app.nativecall.NativeCallStore
import app.nativecall.NativeCallTask
import com.google.android.gms.tasks.TaskCompletionSource
import com.linecorp.linesdk.widget.LoginButton
import controller.StartController
import controller.StartableTask
import executor.ExecutorHolder
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore.PigeonFirebaseOptions
import java.util.concurrent.TimeUnit
import kotlin.time.AbstractLongTimeSource
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import receiptserver.ReceiptServer

@RunWith(RobolectricTestRunner::class)
class NativeCallTest {
    private val app get() = AppHost.app
    private val main get() = AppHost.main!!.get()

    @Before
    fun setUp() = AppHost.install()

    @After
    fun tearDown() = AppHost.uninstall()

    /**
     * Saves credentials on the primary store through the main activity; input the store refuses
     * makes the call throw.
     */
    private fun save(base: String, role: String = "customer", token: String = "token") =
        NativeCallStore.primary.saveCredentials(main, base, token, role, "")

    private fun ring(role: String = "customer"): NativeIncomingActivity {
        AppHost.push("callId" to "call-$role", "role" to role)
        return AppHost.settle()!!
    }

    /**
     * Reads the error code from the delivery state, which is null when the last recorded stage
     * carried none.
     */
    private fun lastError() = NativeCallStore.getDeliveryState(main)["lastErrorCode"]

    @Test
    fun pushSendsReceiptAndFinishesBroadcast() {
        val server = ReceiptServer("token")
        save(server.apiBase)
        AppHost.push("callId" to "call-1", "role" to "customer")
        shadowOf(Looper.getMainLooper()).idle()
        // Finds the receiver that handled the push so the test can wait on its pending result.
        // That future completes once the broadcast is finished, and by then the receipt is
        // expected on the server.
        val receiver = shadowOf(app).getReceiversForIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        )[0]
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(5, TimeUnit.SECONDS)
        val receipt = JSONObject(server.received.single())
        assertEquals("call-1", receipt.getString("callId"))
        assertEquals("received", receipt.getString("stage"))
        server.stop()
    }

    @Test
    fun ringtoneFallbackAndFailureCodes() {
        val uri = Uri.parse("content://media/internal/audio/media/1")
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, uri.toString())
        // Only the ringtone URI from settings can be prepared, so playback proves the configured
        // ringtone was used.
        AppHost.install { if (it == DataSource.toDataSource(app, uri)) MediaInfo(1000, 0) else null }
        ring()
        assertTrue(AppHost.service!!.get().ringtone!!.player!!.isPlaying)
        assertNull(lastError())

        // With no ringtone set and every source preparable, the ringtone still plays, so a
        // fallback source is used.
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, null)
        AppHost.install()
        ring()
        assertTrue(AppHost.service!!.get().ringtone!!.player!!.isPlaying)
        assertNull(lastError())

        // No source prepares at all, so the failure is recorded as ringtone_missing.
        AppHost.install { null }
        ring()
        assertEquals("ringtone_missing", lastError())

        AppHost.install()
        // A silent ringer mode is recorded as ringtone_silent even though sources would prepare.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        ring()
        assertEquals("ringtone_silent", lastError())
    }

    @Test
    fun acceptHandsPendingCallOnlyForSavedRole() {
        save("https://api.example")
        ring().findViewById<Button>(R.id.accept_button).performClick()
        AppHost.settle()
        // takePendingCall hands the call out once, and a second take returns null.
        assertEquals("accept", NativeCallStore.primary.takePendingCall(main)!!["nativeAction"])
        assertNull(NativeCallStore.primary.takePendingCall(main))
        // Accepting a call whose role differs from the saved customer role leaves no pending call.
        ring("admin").findViewById<Button>(R.id.accept_button).performClick()
        AppHost.settle()
        assertNull(NativeCallStore.primary.takePendingCall(main))
    }

    @Test
    fun declineEndsCallAndStopsRingtone() {
        val incoming = ring()
        val ringtone = AppHost.service!!.get().ringtone!!
        incoming.findViewById<Button>(R.id.decline_button).performClick()
        AppHost.settle()
        assertTrue(incoming.isFinishing)
        // The ended id is the call-customer id that ring built from the role.
        assertEquals("call-customer", NativeCallStore.prefs(app).getString("ended", null))
        assertNull(NativeCallStore.getActiveCall(app))
        // Declining releases the ringtone's player and leaves the field null.
        assertNull(ringtone.player)
    }

    @Test
    fun dispatchTaskDismissesCall() {
        ring()
        val service = AppHost.service!!.get()
        // Case 6 on the service ends the active call, and the service then stops itself.
        DispatchTask(service, 6).run()
        assertNull(NativeCallStore.getActiveCall(app))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun credentialsSavedLoadedAndRefused() {
        assertTrue(save("http://127.0.0.1:8080"))
        assertEquals("http://127.0.0.1:8080" to "token", NativeCallStore.loadCredentials(app))
        assertTrue(NativeCallStore.isRegistered(app))
        assertThrows(IllegalArgumentException::class.java) { save("https://a", role = "guest") }
        assertThrows(IllegalArgumentException::class.java) { save("http://example.com") }
        assertThrows(IllegalArgumentException::class.java) { save("https://a", token = " ") }
    }

    @Test
    fun deliveryState() {
        NativeCallRecorder.recordNativeCall(app, "call-1", "ringing", "ringtone_silent")
        val state = NativeCallStore.getDeliveryState(main)
        assertEquals("ringing", state["lastStage"])
        assertEquals("ringtone_silent", state["lastErrorCode"])
        assertTrue(state["lastReceiptAt"] as Long > 0)
        // Recording a stage without an error code clears the earlier code.
        NativeCallRecorder.recordNativeCall(app, "call-1", "received")
        assertNull(lastError())
    }

    @Test
    fun firebaseAppInitialised() {
        val options = PigeonFirebaseOptions().apply { apiKey = "api-key"; appId = "app-id"; authDomain = "auth.example" }
        val result = TaskCompletionSource<Any?>()
        // Tasks.await refuses the main thread; the core plugin runs this on a worker thread.
        Thread(NativeCallTask(app, options, "neko", result, qc.n_2())).apply { start(); join() }
        assertEquals("neko", (result.task.result as Map<*, *>)["name"])
        assertEquals("auth.example", FlutterFirebasePlugin.customAuthDomain["neko"])
        val failed = TaskCompletionSource<Any?>()
        // Without an API key, the task fails the completion source with IllegalArgumentException;
        // run itself returns normally.
        NativeCallTask(app, PigeonFirebaseOptions().apply { appId = "app-id" }, "other", failed, qc.n_2()).run()
        assertTrue(failed.task.exception is IllegalArgumentException)
    }

    @Test
    fun deferredActionModes() {
        var started = 0
        val task = object : StartableTask { override fun start() { started++ } }
        // Mode 1 starts the task only when the controller's flag is true, so two calls give one
        // start.
        DeferredAction(StartController(true, task), 1).invoke()
        DeferredAction(StartController(false, task), 1).invoke()
        assertEquals(1, started)
        // Mode 2 returns the time source's current reading.
        assertEquals(42L, DeferredAction(object : AbstractLongTimeSource() { override fun read() = 42L }, 2).invoke())
        val queued = ArrayList<Runnable>()
        DeferredAction(ExecutorHolder { queued.add(it) }, 3).invoke()
        assertThrows(NotImplementedError::class.java) { queued.single().run() }
        // Mode 5 starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        DeferredAction(main, 5).invoke()
        val launch = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.flags)
    }

    @Test
    fun loginButtonForwardsClick() {
        val view = View(app)
        var clicked: View? = null
        // Mode 2 forwards the click to the listener with the view that was clicked, not with the
        // login button.
        ClickAction(LoginButton(app), View.OnClickListener { clicked = it }, 2).onClick(view)
        assertSame(view, clicked)
    }
}
