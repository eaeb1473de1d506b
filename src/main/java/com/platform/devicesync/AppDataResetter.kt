/*
 * Wipes this app's local state so the device can be provisioned again. It stops the three services
 * first, then deletes the listed preference files and every database, then removes the entries of
 * the app's storage directories. The directories themselves are kept.
 */
package com.platform.devicesync

import android.content.Context
import android.content.Intent
import com.platform.devicesync.service.CallForegroundService
import com.platform.devicesync.service.CallService
import com.platform.devicesync.transport.PlatformNetworkService
import java.io.File

object AppDataResetter {
    /**
     * Only these named preference files are deleted; any other preference file stays.
     */
    private val prefNames = listOf(
        "hotline",
        "update_checker",
        "hotline_call_stats",
        "network_probe_debug",
        "debug_report_prefs",
        "call_state_encrypted",
        "call_state_encrypted_fallback"
    )

    fun resetForReprovision(context: Context) {
        // Stopping the services first means they are no longer running while their preferences,
        // databases and files are removed.
        context.stopService(Intent(context, CallService::class.java))
        context.stopService(Intent(context, CallForegroundService::class.java))
        context.stopService(Intent(context, PlatformNetworkService::class.java))

        prefNames.forEach { name ->
            context.deleteSharedPreferences(name)
            // After the file is deleted, this clears the instance returned for the name, so later
            // reads through it in this process find no keys.
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }

        // databaseList returns every database name the app has, so all of them are deleted, not
        // only known ones.
        context.databaseList().forEach { dbName ->
            context.deleteDatabase(dbName)
        }

        deleteContents(context.filesDir)
        deleteContents(context.cacheDir)
        deleteContents(context.codeCacheDir)
        deleteContents(context.noBackupFilesDir)
        // externalCacheDir can be null when external storage is unavailable, and deleteContents
        // returns early in that case.
        deleteContents(context.externalCacheDir)
    }

    private fun deleteContents(dir: File?) {
        if (dir == null || !dir.exists()) return
        // listFiles returns null on an I/O error or when the path is not a directory, and the safe
        // call then skips the loop.
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                file.deleteRecursively()
            } else {
                file.delete()
            }
        }
    }
}
