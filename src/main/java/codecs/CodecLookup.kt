/*
 * Returns a more widely decodable MIME type for two sample types, and null for every other type,
 * including a null sampleMimeType.
 */
package codecs

import androidx.media3.common.Format

interface MediaMatcher {
    fun matches(params: Any): Int
}

object CodecLookup {
    fun alternativeMimeType(format: Format) = when (format.sampleMimeType) {
        "audio/eac3-joc" -> "audio/eac3"
        "video/dolby-vision" -> "video/hevc"
        else -> null
    }
}
