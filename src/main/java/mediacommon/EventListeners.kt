package mediacommon

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import bandwidth.BandwidthListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class EventListeners {
    val listeners = CopyOnWriteArrayList<(Int, Any) -> Unit>()

    fun sendEvent(code: Int, event: Any) = listeners.forEach { it(code, event) }

    fun release() = listeners.clear()
}

object MediaLog {
    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}

class NetworkTypeNotifier(val listenerRef: WeakReference<BandwidthListener>, val observer: NetworkTypeObserver)

class NetworkTypeObserver(private val context: Context) {
    fun currentNetworkType(): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return 0
        val info = cm.activeNetworkInfo
        if (info == null || !info.isConnected) return 1
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> 2
            ConnectivityManager.TYPE_MOBILE -> 6
            ConnectivityManager.TYPE_ETHERNET -> 7
            else -> 8
        }
    }
}

class PostingHandler(val delegate: Handler) {
    fun post(r: Runnable) = delegate.post(r)
}

class StateHolder(val handler: PostingHandler) {
    var state = 0
    var published = 0
}

class StateUpdateTask(private val holder: StateHolder, private val value: Int, kind: Int) : Runnable {
    override fun run() {
        holder.published = value
    }
}
