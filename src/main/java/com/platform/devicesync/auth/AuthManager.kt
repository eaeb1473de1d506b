/*
 * Stores an access token, a refresh token and a device ID in private shared preferences, and hands
 * out the access token on request. getAccessToken works out the token's expiry from the stored
 * issue time and lifetime; within five minutes of expiry it calls refreshAccessToken. That method
 * runs one refresh at a time under a mutex and sends the HTTP call through performRefresh on the
 * IO dispatcher. performRefresh saves the new lifetime, its caller saves the new token and issue
 * time, and a 401 response wipes the stored tokens.
 */
package com.platform.devicesync.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.platform.devicesync.config.CoreConfig

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "AuthManager"

/** Start refreshing 5 minutes before expiry. */
private const val REFRESH_GRACE_PERIOD_MS = 5 * 60 * 1000

/**
 * The private constructor means instances come only from getInstance.
 */
class AuthManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: AuthManager? = null

        /**
         * The volatile read skips locking once the instance exists. The second check inside
         * synchronized stops two racing callers from each building one. The context passed by the
         * first caller is the one used.
         */
        fun getInstance(context: Context): AuthManager {
            return instance ?: synchronized(this) {
                instance ?: AuthManager(context).also { instance = it }
            }
        }
    }

    /**
     * Holding the application context keeps the singleton from referencing a shorter-lived
     * component such as an Activity.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("hotline", Context.MODE_PRIVATE)

    /**
     * Every refresh request goes through the SOCKS proxy at CoreConfig's local host and port, with
     * 10-second connect, read and write limits.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Held across the whole read, network and write sequence, so concurrent callers never overlap
     * refresh requests.
     */
    private val refreshMutex = Mutex()

    /**
     * Get a valid access token, automatically refreshing if needed.
     *
     * Token validity check:
     * - If access_token is null or blank -> return null
     * - If token_issued_at is past (expires_in - 5min) -> try refresh
     * - Otherwise return the current token
     */
    suspend fun getAccessToken(): String? {
        // A missing or blank token returns null without trying a refresh.
        val token = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() } ?: return null
        val expiresInSec = prefs.getInt("expires_in", 86400)
        val issuedAt = prefs.getLong("token_issued_at", 0)

        val now = System.currentTimeMillis()
        // With no stored issue time, the token is treated as halfway through its life. With the
        // default 86400 s, the issue time becomes now minus 43,200,000 ms, so expiry is 12 hours
        // away and no refresh happens.
        val effectiveIssuedAt = if (issuedAt > 0) issuedAt else now - (expiresInSec * 1000L / 2)
        val expiresAt = effectiveIssuedAt + (expiresInSec * 1000L)
        // Example: expires_in 3600 issued at T gives expiresAt T+3,600,000 ms, so refreshing
        // starts at T+3,300,000 ms.
        val needsRefresh = now >= expiresAt - REFRESH_GRACE_PERIOD_MS

        if (!needsRefresh) {
            return token
        }

        // Token expired or about to expire — try refresh
        return refreshAccessToken()
    }

    /**
     * Refresh access token using the stored refresh_token.
     * Only one refresh request at a time (mutex-protected).
     *
     * On success: updates access_token and token_issued_at in SharedPreferences.
     * On failure: returns null (caller should handle auth failure).
     * On 401: clears all tokens from SharedPreferences.
     */
    suspend fun refreshAccessToken(): String? {
        refreshMutex.withLock {
            // Preferences are reread inside the lock. The access token must be present even though
            // only the refresh token and device ID are sent.
            val accessToken = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() }
            val refreshToken = prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() }
            val deviceId = prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }

            if (accessToken == null || refreshToken == null || deviceId == null) {
                Log.w(TAG, "Cannot refresh: missing token or device_id")
                return null
            }

            try {
                // performRefresh has already saved expires_in when it returns a token. The issue
                // time written here pairs with it for the next expiry check.
                val newToken = performRefresh(refreshToken, deviceId)
                if (newToken != null) {
                    prefs.edit()
                        .putString("access_token", newToken)
                        .putLong("token_issued_at", System.currentTimeMillis())
                        .apply()
                    Log.i(TAG, "Token refreshed successfully")
                    return newToken
                }
            } catch (e: Exception) {
                Log.e(TAG, "Token refresh failed: ${e.message}")
            }
        }
        // Reached when performRefresh returns null or throws, or when the stored values are
        // missing.
        return null
    }

    private suspend fun performRefresh(refreshToken: String, deviceId: String): String? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("refresh_token", refreshToken)
                put("device_id", deviceId)
            }.toString()

            val request = Request.Builder()
                .url("${CoreConfig.API_BASE_URL}/auth/refresh")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            try {
                http.newCall(request).execute().use { response ->
                    when {
                        response.code == 200 -> {
                            // A 200 reply whose ok flag is missing or false yields null. getString
                            // and getInt throw on missing fields, and the catch below turns that
                            // into null.
                            val json = JSONObject(response.body?.string().orEmpty())
                            if (!json.optBoolean("ok")) return@withContext null

                            val newToken = json.getString("access_token")
                            val newExpiresIn = json.getInt("expires_in")

                            // Update SharedPreferences
                            prefs.edit()
                                .putInt("expires_in", newExpiresIn)
                                .apply()

                            return@withContext newToken
                        }
                        // Only a 401 clears tokens. device_id and expires_in survive, so
                        // getOrCreateDeviceId keeps returning the same ID.
                        response.code == 401 -> {
                            Log.w(TAG, "Refresh token invalid or expired (401)")
                            // Clear all tokens on 401
                            clearTokens()
                            return@withContext null
                        }
                        else -> {
                            Log.e(TAG, "Refresh failed with HTTP ${response.code}")
                            return@withContext null
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Network error during token refresh: ${e.message}")
                return@withContext null
            }
        }

    /**
     * Clear all stored tokens from SharedPreferences.
     * Called on 401 refresh responses.
     */
    fun clearTokens() {
        // apply writes to disk in the background, but reads from this preferences object see the
        // removals at once.
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("refresh_token_expires_at")
            .remove("token_issued_at")
            .apply()
        Log.i(TAG, "Tokens cleared")
    }

    /**
     * Check if all required tokens are present.
     * Does not check expiry or hit the network.
     */
    fun hasValidTokens(): Boolean {
        val accessToken = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() }
        val refreshToken = prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() }
        // This checks presence only: an expired access token still counts while both strings are
        // non-blank.
        return accessToken != null && refreshToken != null
    }

    /**
     * Get or create a persistent device ID (UUID).
     */
    fun getOrCreateDeviceId(): String {
        val existing = prefs.getString("device_id", null)
        // A blank stored ID is replaced just like a missing one.
        if (!existing.isNullOrBlank()) return existing
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", newId).apply()
        return newId
    }
}
