/*
 * Builds a typeface from the first FontInfo's uri path, read as a file path, and applies the
 * requested style; a shared instance sits in the companion.
 */
package typeface

import android.content.Context
import android.graphics.Typeface
import emoji.FontInfo
import java.io.File

class TypefaceFactory {
    /**
     * An empty infos array throws ArrayIndexOutOfBoundsException.
     */
    fun createFromFontInfo(context: Context, infos: Array<FontInfo>, style: Int): Typeface? =
        Typeface.create(Typeface.Builder(File(infos[0].uri.path!!)).build(), style)

    companion object {
        val impl = TypefaceFactory()
    }
}
