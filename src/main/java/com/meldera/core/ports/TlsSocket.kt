/*
 * Port for a connected TLS socket, offering input and output streams whose getters may throw
 * IOException, an open flag and close. Because it is Closeable, it works with Kotlin's use.
 */
package com.meldera.core.ports

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface TlsSocket : Closeable {
    @get:Throws(IOException::class)
    val inputStream: InputStream
    @get:Throws(IOException::class)
    val outputStream: OutputStream
    val isOpen: Boolean

    @Throws(IOException::class)
    override fun close()
}
