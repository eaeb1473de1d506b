/*
 * Writes a string payload to a timestamped file in the shared Downloads collection through
 * MediaStore and returns the file's display name, or null when the entry can't be created or
 * written. saveToDownloads builds the name and the UTF-8 bytes, then passes both to
 * saveMediaStore, which inserts a Downloads row and streams the bytes into it.
 */
package com.platform.devicesync.debug

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportFileSaver {
    fun saveToDownloads(context: Context, encryptedPayload: String): String? {
        // Locale.US keeps the digits ASCII whatever the device locale, so names always sort by
        // time, e.g. meldera-report-20240101-093000.enc.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val filename = "meldera-report-$timestamp.enc"
        // The string is encoded as UTF-8, so the file holds exactly those bytes.
        val jsonBytes = encryptedPayload.toByteArray(Charsets.UTF_8)

        return saveMediaStore(context, filename, jsonBytes)
    }

    private fun saveMediaStore(context: Context, filename: String, content: ByteArray): String? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, so this path needs at
            // least that level.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // A null insert returns null before any write is tried.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            // use closes the stream even if write throws, and a null stream makes the whole method
            // return null.
            resolver.openOutputStream(uri)?.use { it.write(content) } ?: return null
            // The caller gets the requested display name, not the content URI.
            filename
        } catch (e: Exception) {
            // Any failure while opening or writing is printed and becomes null, so callers see
            // only a name or null.
            e.printStackTrace()
            null
        }
    }

    private fun saveLegacy(filename: String, content: ByteArray): String? {
        return try {
            val downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            if (!downloads.exists()) downloads.mkdirs()
            val file = File(downloads, filename)
            FileOutputStream(file).use { it.write(content) }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
