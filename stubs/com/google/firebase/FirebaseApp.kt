// Stand-ins for Firebase's app and its options, whose constructor and builder field the code reaches directly (outside code).
package com.google.firebase

import android.content.Context

data class FirebaseOptions(
    val applicationId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val gaTrackingId: String?,
    val gcmSenderId: String?,
    val storageBucket: String?,
    val projectId: String?,
    val extra: String?,
) {
    class Builder {
        @JvmField var apiKey: String? = null
    }
}

class FirebaseApp(val name: String, val options: FirebaseOptions) {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String) = FirebaseApp(name, options)
    }
}
