/*
 * Memory-maps a content uri read-only into a ByteBuffer. Returns null when the resolver gives no
 * descriptor or when an IOException occurs.
 */
package files

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object FontFiles {
    fun mapFile(context: Context, uri: Uri): ByteBuffer? = try {
        // The mapping stays valid after use closes the descriptor and the channel, so the returned
        // buffer outlives both.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
            FileInputStream(fd.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
        }
    } catch (e: IOException) {
        null
    }
}
