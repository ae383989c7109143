/*
 * Wraps a Sync that holds an enabled flag and the FirebaseMessaging instance the flag applies to.
 */
package app.dispatch

import com.google.firebase.messaging.FirebaseMessaging

class SyncEventHandler(val sync: Sync) {
    class Sync(private val enabled: Boolean, val messaging: FirebaseMessaging) {
        fun isEnabled() = enabled
    }
}
