// Stand-in for Firebase Messaging's FirebaseMessaging (outside code).
package com.google.firebase.messaging

class FirebaseMessaging {
    var syncsStarted = 0

    fun startSyncIfNecessary() {
        syncsStarted++
    }
}
