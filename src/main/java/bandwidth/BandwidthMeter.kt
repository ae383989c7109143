/*
 * Holds the mutable state of a bandwidth estimator: network type, country, current bitrate
 * estimate, transfer counters and a sliding-percentile sample buffer. Listeners receive each
 * sample as bytes, elapsed milliseconds and bitrate.
 */
package bandwidth

import android.content.Context
import androidx.media3.common.C

class BandwidthListener(val meter: BandwidthMeter)

class BandwidthMeter(
    val context: Context?,
    private val initialEstimates: Map<Int, Long>,
    val resetOnNetworkTypeChange: Boolean,
) {
    var networkType = C.NETWORK_TYPE_UNKNOWN
    var countryCode: String? = null
    var bitrateEstimate = initialEstimateFor(C.NETWORK_TYPE_UNKNOWN)
    var streamCount = 0
    var sampleStartTimeMs = 0L
    var sampleBytesTransferred = 0L
    var totalBytesTransferred = 0L
    var totalElapsedTimeMs = 0L
    val slidingPercentile = SlidingPercentile()
    /**
     * Listeners run in registration order on the thread that calls notifyBandwidthSample.
     */
    val listeners = ArrayList<(Long, Int, Long) -> Unit>()

    /**
     * Falls back to 1,000,000 when the map has no entry for the type. With the map {2: 500}, type
     * 2 gives 500 and type 0 gives 1,000,000.
     */
    fun initialEstimateFor(type: Int) = initialEstimates[type] ?: 1_000_000L

    fun notifyBandwidthSample(bytes: Long, elapsedMs: Int, bitrate: Long) =
        listeners.forEach { it(bytes, elapsedMs, bitrate) }
}

class SlidingPercentile {
    val samples = ArrayList<Long>()
    var sortOrder = -1
    var nextSampleIndex = 0
    var totalWeight = 0
}
