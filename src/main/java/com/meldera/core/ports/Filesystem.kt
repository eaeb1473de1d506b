/*
 * Port for path-based file access, where reads and writes declare IOException and exists and
 * delete report their outcome as booleans.
 */
package com.meldera.core.ports

import java.io.IOException

interface Filesystem {

    fun exists(path: String): Boolean

    @Throws(IOException::class)
    fun readBytes(path: String): ByteArray

    @Throws(IOException::class)
    fun writeBytes(path: String, data: ByteArray)

    fun delete(path: String): Boolean
}
