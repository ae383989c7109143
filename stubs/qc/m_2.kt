// Stand-ins for the Flutter Firebase core plugin's classes m_2 (app task) and n_2 (the plugin).
package qc

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class n_2

class m_2(val app: FirebaseApp, val source: TaskCompletionSource<Any?>, val executor: n_2) : Runnable {
    override fun run() {
        source.setResult(mapOf("name" to app.name, "options" to app.options))
    }
}
