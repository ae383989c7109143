// Stand-in for Tika's ExternalParser with the static a(InputStream) (outside code).
package org.apache.tika.parser.external

import java.io.InputStream
import java.io.OutputStream

object ExternalParser {
    @JvmStatic fun a(stream: InputStream) {
        stream.transferTo(OutputStream.nullOutputStream())
    }
}
