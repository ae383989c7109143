/*
 * Media support pieces: a listener list that fans events out by code, an error logger, a
 * network-type probe that maps ConnectivityManager state to media network constants, and a state
 * holder whose value is published later through a posting handler.
 */
package mediacommon

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import androidx.media3.common.C
import bandwidth.BandwidthListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class EventListeners {
    /**
     * Copy-on-write storage lets a listener be added or removed during sendEvent without
     * disturbing the iteration in progress.
     */
    val listeners = CopyOnWriteArrayList<(Int, Any) -> Unit>()

    fun sendEvent(code: Int, event: Any) = listeners.forEach { it(code, event) }

    /**
     * After release, later sendEvent calls reach no listener; the collectorRelease test relies on
     * this.
     */
    fun release() = listeners.clear()
}

object MediaLog {
    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}

/**
 * Holds the bandwidth listener weakly, so a pending notification does not keep the meter
 * reachable.
 */
class NetworkTypeNotifier(val listenerRef: WeakReference<BandwidthListener>, val observer: NetworkTypeObserver)

class NetworkTypeObserver(private val context: Context) {
    fun currentNetworkType(): Int {
        // With no ConnectivityManager the result is NETWORK_TYPE_UNKNOWN (0); the tests wrap the
        // context to force this case.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return C.NETWORK_TYPE_UNKNOWN
        val info = cm.activeNetworkInfo
        // No active network, or an active one that is not connected, counts as OFFLINE (1) and not
        // UNKNOWN.
        if (info == null || !info.isConnected) return C.NETWORK_TYPE_OFFLINE
        // Mobile networks map to CELLULAR_UNKNOWN because no cellular generation is inspected.
        // Bluetooth and any other type fall through to OTHER (8).
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> C.NETWORK_TYPE_WIFI
            ConnectivityManager.TYPE_MOBILE -> C.NETWORK_TYPE_CELLULAR_UNKNOWN
            ConnectivityManager.TYPE_ETHERNET -> C.NETWORK_TYPE_ETHERNET
            else -> C.NETWORK_TYPE_OTHER
        }
    }
}

class PostingHandler(val delegate: Handler) {
    /**
     * Returns the Handler's post result, which is false when the looper is quitting.
     */
    fun post(r: Runnable) = delegate.post(r)
}

class StateHolder(val handler: PostingHandler) {
    /**
     * state is the latest value and published is the value copied by StateUpdateTask; the two
     * differ until the posted task runs.
     */
    var state = 0
    var published = 0
}

class StateUpdateTask(private val holder: StateHolder, private val value: Int, kind: Int) : Runnable {
    override fun run() {
        // Runs on the handler's looper, so published changes only once that looper processes this
        // task.
        holder.published = value
    }
}
