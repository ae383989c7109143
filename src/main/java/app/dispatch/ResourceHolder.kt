/*
 * Pairs a typeface with its parsed font metadata, a ResultFuture, and a result slot that
 * HolderTask fills from that future.
 */
package app.dispatch

import android.graphics.Typeface
import futures.ResultFuture
import metadata.FontMetadata

class ResourceHolder(val typeface: Typeface, val metadata: FontMetadata) {
    val future = ResultFuture()
    var result: Any? = null
}
