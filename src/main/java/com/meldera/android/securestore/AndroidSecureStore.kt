/*
 * Keeps byte values as Base64 strings in encrypted shared preferences, opened lazily on first use.
 * If opening fails, it deletes the file and tries once more, which loses any stored values. If
 * that also fails, it falls back to an unencrypted preference file under a separate name.
 */
package com.meldera.android.securestore

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.meldera.core.ports.SecureStore
import java.util.Base64

class AndroidSecureStore(
    context: Context,
    private val prefsName: String = "meldera_core_secure_store",
) : SecureStore {
    private val appContext = context.applicationContext
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls open the store only once.
     */
    private val prefs: SharedPreferences by lazy {
        createPrefsWithRecovery()
    }

    private fun createPrefsWithRecovery(): SharedPreferences {
        return try {
            createEncryptedPrefs()
        } catch (e: Exception) {
            Log.e(TAG, "Encrypted secure store init failed, clearing and retrying", e)
            // Clear the stored preferences and retry
            appContext.deleteSharedPreferences(prefsName)
            try {
                createEncryptedPrefs()
            } catch (e2: Exception) {
                Log.e(TAG, "Encrypted secure store retry failed, using plain fallback", e2)
                // Fall back to plain SharedPreferences
                appContext.getSharedPreferences("${prefsName}_fallback", Context.MODE_PRIVATE)
            }
        }
    }

    private fun createEncryptedPrefs(): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            appContext,
            prefsName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun put(key: String, value: ByteArray) {
        // apply writes to disk in the background, and a get right after still sees the new value
        // in memory.
        prefs.edit()
            .putString(key, Base64.getEncoder().encodeToString(value))
            .apply()
    }

    override fun get(key: String): ByteArray? {
        // A missing key gives null; a stored string that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        val raw = prefs.getString(key, null) ?: return null
        return Base64.getDecoder().decode(raw)
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    private companion object {
        const val TAG = "AndroidSecureStore"
    }
}
