// Stand-in for the Flutter Firebase core plugin's app options message (outside code).
package io.flutter.plugins.firebase.core

class GeneratedAndroidFirebaseCore {
    class PigeonFirebaseOptions {
        var apiKey: String? = null
        var appId: String? = null
        var messagingSenderId: String? = null
        var projectId: String? = null
        var authDomain: String? = null
        var databaseURL: String? = null
        var storageBucket: String? = null
        var trackingId: String? = null
    }
}
