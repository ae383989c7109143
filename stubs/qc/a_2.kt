// Stand-ins for the Flutter Firebase core plugin's classes a_2 (app options), m_2 (app task) and n_2 (the plugin).
package qc

import com.google.android.gms.tasks.TaskCompletionSource

class a_2 {
    var a: String? = null
    var b: String? = null
    var c: String? = null
    var d: String? = null
    var e: String? = null
    var f: String? = null
    var g: String? = null
    var i: String? = null
}

class n_2

class m_2(val app: fa.g_2, val source: TaskCompletionSource<Any?>, val executor: n_2) : Runnable {
    override fun run() {
        source.setResult(mapOf("name" to app.name, "options" to app.options))
    }
}
