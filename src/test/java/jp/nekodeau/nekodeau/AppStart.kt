/*
 * Runs the whole call flow once as a printed walkthrough rather than as assertions. Credentials
 * are saved against a local receipt server, a first push is accepted on the incoming screen, and a
 * second push is declined while it rings. Each step goes through AppHost.push and then
 * AppHost.settle, and the server's received list is polled because receipts arrive from other
 * threads.
 */
package jp.nekodeau.nekodeau

import android.widget.Button
import app.nativecall.NativeCallStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import receiptserver.ReceiptServer

/** The app's start under Robolectric: a call pushed, accepted, then a second one declined. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppHost.install()
        val server = ReceiptServer("id-token")
        val main = AppHost.main!!.get()
        println("credentials saved: " + NativeCallStore.primary.saveCredentials(main, server.apiBase, "id-token", "customer", ""))

        AppHost.push("callId" to "call-1", "role" to "customer", "caller" to "Tama")
        val incoming = AppHost.settle()!!
        val accept = incoming.findViewById<Button>(R.id.accept_button)
        val decline = incoming.findViewById<Button>(R.id.decline_button)
        println("incoming screen: [${accept.text}] [${decline.text}] for ${incoming.intent.getStringExtra(NativeCallService.EXTRA_CALL)}")
        println("ringtone reported: " + NativeCallStore.getDeliveryState(main))
        accept.performClick()
        AppHost.settle()
        println("pending call: " + NativeCallStore.primary.takePendingCall(main))
        // Waits up to 100 × 50 ms, five seconds in all, for at least two receipts; once they are
        // in, the remaining rounds skip the sleep.
        repeat(100) { if (server.received.size < 2) Thread.sleep(50) }
        server.received.forEach { println("server got: $it") }

        AppHost.push("callId" to "call-2", "role" to "customer", "caller" to "Mike")
        val second = AppHost.settle()!!
        // The ringtone is taken before declining so that its player can be printed afterwards,
        // once it should be released.
        val ringtone = AppHost.service!!.get().ringtone!!
        println("second call ringing: " + (ringtone.player?.isPlaying == true))
        second.findViewById<Button>(R.id.decline_button).performClick()
        AppHost.settle()
        val prefs = NativeCallStore.prefs(main)
        println("declined: ended=${prefs.getString("ended", null)} active=${NativeCallStore.getActiveCall(main)} ringtone player=${ringtone.player}")
        // The same five-second wait, now for at least four receipts once the decline is sent.
        repeat(100) { if (server.received.size < 4) Thread.sleep(50) }
        println("receipts on the server: ${server.received.size}")
        server.stop()
        AppHost.uninstall()
    }
}
