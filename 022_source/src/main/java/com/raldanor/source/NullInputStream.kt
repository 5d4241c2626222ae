/*
 * An input stream with no content: each read reports end of stream.
 */
package com.raldanor.source

import java.io.InputStream

object NullInputStream : InputStream() {
    override fun read(): Int {
        return -1
    }

    override fun available():Int {
        return 0
    }
}
