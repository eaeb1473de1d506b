/*
 * Maps file calls onto java.io.File: whole-file reads and writes throw on I/O errors, while delete
 * reports failure as false.
 */
package com.meldera.android.util

import com.meldera.core.ports.Filesystem
import java.io.File

class AndroidFilesystem : Filesystem {
    override fun readBytes(path: String): ByteArray = File(path).readBytes()
    override fun writeBytes(path: String, data: ByteArray) { File(path).writeBytes(data) }
    override fun exists(path: String): Boolean = File(path).exists()
    override fun delete(path: String): Boolean = File(path).delete()
}
