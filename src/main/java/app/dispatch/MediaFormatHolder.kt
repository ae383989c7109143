/*
 * A secure request always passes supportsFormat, and a non-secure one passes only when the holder
 * is not secure-only. isCompatible compares the part before the slash, so audio/mp4a-latm matches
 * a holder for audio/eac3, and a null sampleMimeType never matches.
 */
package app.dispatch

import android.content.Context
import androidx.media3.common.Format

class MediaFormatHolder(val mimeType: String, private val secureOnly: Boolean) {
    fun supportsFormat(context: Context, format: Format, secure: Boolean) = secure || !secureOnly

    fun isCompatible(format: Format) = format.sampleMimeType?.substringBefore('/') == mimeType.substringBefore('/')
}
