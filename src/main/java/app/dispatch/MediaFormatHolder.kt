package app.dispatch

import android.content.Context
import androidx.media3.common.b_2

class MediaFormatHolder(val mimeType: String, private val secureOnly: Boolean) {
    fun supportsFormat(context: Context, format: b_2, secure: Boolean) = secure || !secureOnly

    fun isCompatible(format: b_2) = format.n?.substringBefore('/') == mimeType.substringBefore('/')
}
