/*
 * fetchFont runs the injected fetcher on the context to get a FontInfo holding a uri and a result
 * code. Loading outcomes are reported to a Callback as onLoaded or onFailed.
 */
package emoji

import android.content.Context
import android.net.Uri
import app.dispatch.ResourceHolder

class FontInfo(val uri: Uri, val resultCode: Int)

class FontMetadataLoader(val context: Context, var callback: Callback?, private val fetcher: (Context) -> FontInfo) {
    val lock = Any()

    interface Callback {
        fun onLoaded(metadata: ResourceHolder)
        fun onFailed(t: Throwable)
    }

    fun fetchFont() = fetcher(context)

    /**
     * Clearing the callback under lock stops later deliveries. The tests expect callback to be
     * null after every load, whether it succeeded or failed.
     */
    fun cleanUp() = synchronized(lock) { callback = null }
}
