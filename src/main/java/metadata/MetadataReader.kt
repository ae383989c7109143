/*
 * Parses a font file's table directory. The header holds a 32-bit version and a 16-bit table
 * count, followed by one 16-byte record per table: a 4-byte ASCII tag and unsigned 32-bit
 * checksum, offset and length.
 */
package metadata

import java.nio.ByteBuffer

class TableRecord(val tag: String, val checksum: Long, val offset: Long, val length: Long)

class FontMetadata(val version: Int, val tables: List<TableRecord>)

object MetadataReader {
    fun read(buffer: ByteBuffer): FontMetadata {
        // duplicate gives this parser its own position, so the caller's buffer is not advanced;
        // reads use big-endian order, the ByteBuffer default.
        val b = buffer.duplicate()
        val version = b.int
        // Masking keeps counts above 32767 positive.
        val count = b.short.toInt() and 0xffff
        // Skips the three 16-bit search fields that follow the table count.
        b.position(b.position() + 6)
        // Masking keeps values of 2^31 and above positive in the Long.
        fun u32() = b.int.toLong() and 0xffffffffL
        return FontMetadata(version, List(count) {
            TableRecord(String(ByteArray(4).also { b.get(it) }, Charsets.US_ASCII), u32(), u32(), u32())
        })
    }
}
