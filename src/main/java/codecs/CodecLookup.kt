package codecs

import androidx.media3.common.b_2

interface MediaMatcher {
    fun matches(params: Any): Int
}

object CodecLookup {
    fun alternativeMimeType(format: b_2) = when (format.n) {
        "audio/eac3-joc" -> "audio/eac3"
        "video/dolby-vision" -> "video/hevc"
        else -> null
    }
}
