/*
 * Builds a debug report from device details, version details and three log sets, encrypts it with
 * a public key from the server, and posts it to the API. Every request goes through a SOCKS proxy.
 * send runs on the IO dispatcher and works in a fixed order: get the key (network first, then the
 * SharedPreferences cache), build and encrypt the payload, then upload. A failure at any stage is
 * rethrown as DebugReportSendException whose message starts with that stage's name. An upload that
 * gets a 401 is retried once with a token from AuthManager.
 */
package com.platform.devicesync.debug

import android.content.Context
import android.util.Log
import com.platform.devicesync.auth.AuthManager
import com.platform.devicesync.config.CoreConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "DebugReportSender"

class DebugReportSender(
    context: Context,
    proxyHost: String,
    proxyPort: Int,
    private val apiBaseUrl: String = CoreConfig.API_BASE_URL
) {
    private val appContext = context.applicationContext
    private val authManager = AuthManager.getInstance(context)
    /**
     * Both the key fetch and the upload use this client, so both go through the proxy given at
     * construction, each limited by these timeouts.
     */
    private val http = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    private val collector = DebugReportLogCollector(appContext)

    suspend fun send(
        accessToken: String,
        userDescription: String
    ): String = withContext(Dispatchers.IO) {
        // The key is fetched before any logs are collected, so without a key nothing is gathered
        // or encrypted.
        val pub = try {
            fetchPublicKeyWithCache()
        } catch (e: Exception) {
            throw DebugReportSendException("failed_to_get_key: ${e.message}")
        }

        // Takes the first 16 hex characters of a random UUID with its dashes removed;
        // 123e4567-e89b-12d3-a456-426614174000 becomes dr_123e4567e89b12d3.
        val reportId = "dr_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        val plainPayload = JSONObject().apply {
            put("report_id", reportId)
            put("timestamp", Instant.now().toString())
            put("device", JSONObject(collector.getDeviceInfo()))
            put("versions", JSONObject(collector.getVersionInfo()))
            put("user_description", userDescription)
            put("logs", JSONObject().apply {
                // The counts 500, 500 and 200 are passed to the collector to limit each log set.
                put("app_logs", collector.collectAppLogs(500))
                put("runtime_logs", collector.collectRuntimeLogs(500))
                put("system_logs", collector.collectSystemLogs(200))
            })
        }

        val encrypted = try {
            val hybrid = DebugReportCrypto.encryptPayloadHybridRsaAes(
                publicKeyPem = pub.publicKeyPem,
                plaintextJson = plainPayload.toString()
            )
            // key_id comes from the same response or cache entry as the PEM used to encrypt, so
            // the two always belong together.
            JSONObject().apply {
                put("encrypted_payload", hybrid)
                put("key_id", pub.keyId)
            }.toString()
        } catch (e: Exception) {
            throw DebugReportSendException("encryption_failed: ${e.message}")
        }

        try {
            uploadReportWithRetry(
                accessToken = accessToken,
                bodyJson = encrypted,
                reportId = reportId
            )
        } catch (e: Exception) {
            // The encrypted body is handed back so the caller can export it another way.
            throw DebugReportSendException("upload_failed: ${e.message}", encrypted)
        }
    }

    private suspend fun uploadReportWithRetry(
        accessToken: String,
        bodyJson: String,
        reportId: String,
        isRetry: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$apiBaseUrl/debug-report")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $accessToken")
            .build()

        // use closes the response on every branch, including thrown errors; the 401 retry runs
        // while this first response is still open.
        http.newCall(req).execute().use { response ->
            when (response.code) {
                200 -> {
                    val body = response.body?.string().orEmpty()
                    val node = JSONObject(body)
                    if (node.optBoolean("ok")) {
                        // Prefers the server's report_id and falls back to the local one when that
                        // field is missing or blank.
                        node.optString("report_id", reportId).ifBlank { reportId }
                    } else {
                        throw IllegalStateException("rejected")
                    }
                }
                401 -> {
                    // isRetry allows only one refresh, so a second 401 ends the upload.
                    if (isRetry) {
                        Log.e(TAG, "Upload failed with 401 even after token refresh")
                        throw IllegalStateException("unauthorized")
                    }
                    
                    // Refresh the token once and retry the upload with it.
                    Log.i(TAG, "Got 401, attempting token refresh...")
                    // A null token means the refresh failed, and there is no retry.
                    val newToken = authManager.refreshAccessToken()
                    if (newToken != null) {
                        uploadReportWithRetry(
                            accessToken = newToken,
                            bodyJson = bodyJson,
                            reportId = reportId,
                            isRetry = true
                        )
                    } else {
                        Log.w(TAG, "Token refresh failed, falling back to email export")
                        throw IllegalStateException("unauthorized_refresh_failed")
                    }
                }
                else -> {
                    // Any other status fails, including other 2xx codes; a 204, for example, gives
                    // http_204.
                    throw IllegalStateException("http_${response.code}")
                }
            }
        }
    }

    // Falls back to the last cached key when the network fetch fails.
    private fun fetchPublicKeyWithCache(): PublicKeyResponse {
        return try {
            fetchPublicKeyNetwork().also { saveKeyToCache(it) }
        } catch (e: Exception) {
            // With an empty cache the original network exception propagates, and send wraps it as
            // failed_to_get_key.
            loadKeyFromCache() ?: throw e
        }
    }

    private fun fetchPublicKeyNetwork(): PublicKeyResponse {
        val req = Request.Builder()
            .url("$apiBaseUrl/debug-report/pubkey")
            .get()
            .build()
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("http_${response.code}")
            }
            val body = response.body?.string().orEmpty()
            val node = JSONObject(body)
            if (!node.optBoolean("ok")) {
                throw IllegalStateException("invalid_response")
            }
            // A missing or blank key_id becomes "unknown". The PEM check only looks for the marker
            // text, so a body without it is rejected before it gets into the cache.
            val keyId = node.optString("key_id").ifBlank { "unknown" }
            val pem = node.optString("public_key_pem")
            if (!pem.contains("BEGIN PUBLIC KEY")) {
                throw IllegalStateException("missing_pem")
            }
            return PublicKeyResponse(keyId = keyId, publicKeyPem = pem)
        }
    }

    /**
     * The id and the PEM are written in one edit, so both entries are set together; apply writes
     * them in the background.
     */
    private fun saveKeyToCache(key: PublicKeyResponse) {
        appContext.getSharedPreferences("debug_report_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("pubkey_id", key.keyId)
            .putString("pubkey_pem", key.publicKeyPem)
            .apply()
    }

    private fun loadKeyFromCache(): PublicKeyResponse? {
        val sp = appContext.getSharedPreferences("debug_report_prefs", Context.MODE_PRIVATE)
        // Both entries must be present; if either is missing, the result is null and the network
        // error is rethrown.
        val keyId = sp.getString("pubkey_id", null) ?: return null
        val pem = sp.getString("pubkey_pem", null) ?: return null
        return PublicKeyResponse(keyId = keyId, publicKeyPem = pem)
    }

    /**
     * Holds a key id and its PEM together, for both the network fetch and the cache.
     */
    private data class PublicKeyResponse(
        val keyId: String,
        val publicKeyPem: String
    )
}
