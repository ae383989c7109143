// Stand-ins for Firebase's app (g_2), its options builder (h_2) and its options (i) (outside code).
package fa

import android.content.Context

class h_2 {
    @JvmField var a: String? = null
}

data class i(
    val applicationId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val gaTrackingId: String?,
    val gcmSenderId: String?,
    val storageBucket: String?,
    val projectId: String?,
    val extra: String?,
)

class g_2(val name: String, val options: i) {
    companion object {
        @JvmField val apps = HashMap<String, g_2>()

        @JvmStatic
        fun i(context: Context, options: i, name: String): g_2 =
            synchronized(apps) { g_2(name, options).also { apps[name] = it } }
    }
}
