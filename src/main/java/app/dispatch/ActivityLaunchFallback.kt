/*
 * Holds string-keyed pending requests in a CompactMap, which is a plain HashMap.
 */
package app.dispatch

import collection.CompactMap

class ActivityLaunchFallback {
    val pendingRequests = CompactMap<String, Any>()
}
