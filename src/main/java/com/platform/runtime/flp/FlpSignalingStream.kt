/*
 * Bidirectional byte channel together with the host and port it was entered through, released via
 * close.
 */
package com.platform.runtime.flp

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

interface FlpSignalingStream : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
    val entryHost: String
    val entryPort: Int

    override fun close()
}
