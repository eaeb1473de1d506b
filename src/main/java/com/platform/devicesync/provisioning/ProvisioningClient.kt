/*
 * Exchanges a provisioning token and device id for account, auth and network details by posting
 * JSON to the exchange endpoint through a SOCKS proxy. exchangeViaSocks passes the proxied client
 * and base URL to exchangeWithClient, which builds the request, turns a failed status into an
 * error message, and reads the user, auth and network sections. parseContinuationContract must
 * accept the continuation block before any result is built. Failures surface as exception messages
 * that isRetryableExchangeFailure later reads to decide on a retry.
 */
package com.platform.devicesync.provisioning

import com.platform.devicesync.config.CoreConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ProvisioningClient(
    proxyHost: String,
    proxyPort: Int,
    private val apiBaseUrl: String = CoreConfig.API_BASE_URL,
) {
    /**
     * Built once per instance and shared by every exchange, so each call gets the same proxy and
     * the same 10-second connect, read and write limits.
     */
    private val socksHttp = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * exchangeWithClient always sets personalRuntimeEntryLegacy to an empty string.
     */
    data class ExchangeResult(
        val userId: String,
        val familyId: String,
        val slotIndex: Int,
        val role: String,
        val accessToken: String,
        val expiresInSec: Int,
        val refreshToken: String,
        val refreshTokenExpiresInSec: Int,
        val continuation: ContinuationContract,
        val personalRuntimeEntryLegacy: String,
        val signalingUrl: String,
    ) {
        // Mirrors the legacy field, so it is empty for every result this client builds.
        val personalRuntimeEntry: String
            get() = personalRuntimeEntryLegacy
    }

    /**
     * Only built after every check in parseContinuationContract passes; flpV3Psk is an empty
     * string when the server omits the key.
     */
    data class ContinuationContract(
        val mode: String,
        val restartRequired: Boolean,
        val restartMode: String,
        val policyEpoch: Int,
        val identityReady: Boolean,
        val signalingReady: Boolean,
        val healthProfile: String,
        val flpV3Psk: String,
    )

    /**
     * A synchronous network call that throws on any HTTP, JSON or contract failure rather than
     * returning a partial result.
     */
    fun exchangeViaSocks(token: String, deviceId: String): ExchangeResult =
        exchangeWithClient(socksHttp, apiBaseUrl, token, deviceId)

    private fun exchangeWithClient(
        client: OkHttpClient,
        baseUrl: String,
        token: String,
        deviceId: String,
    ): ExchangeResult {
        val req = JSONObject().apply {
            put("token", token)
            put("device_id", deviceId)
        }.toString()

        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/provision/exchange")
            .post(req.toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Reads the error body so its "error" field can be folded into the message, e.g.
                // status 403 with {"error":"expired"} gives "exchange_http_403_expired"; a
                // non-JSON body gives plain "exchange_http_403".
                val body = resp.body?.string().orEmpty()
                val err = runCatching { JSONObject(body).optString("error").trim() }
                    .getOrNull()
                    .orEmpty()
                val scope = if (err.isNotBlank()) "_${err}" else ""
                error("exchange_http_${resp.code}$scope")
            }
            val raw = resp.body?.string().orEmpty()
            // Required keys use get* and throw if absent. refresh_token defaults to an empty
            // string, and its expiry defaults to 604800 seconds (seven days).
            val o = JSONObject(raw)
            val user = o.getJSONObject("user")
            val auth = o.getJSONObject("auth")
            val network = o.getJSONObject("network")
            val continuation = parseContinuationContract(network)
            return ExchangeResult(
                userId = user.getString("id"),
                familyId = user.getString("family_id"),
                slotIndex = user.getInt("slot_index"),
                role = user.getString("role"),
                accessToken = auth.getString("access_token"),
                expiresInSec = auth.getInt("expires_in"),
                refreshToken = auth.optString("refresh_token", ""),
                refreshTokenExpiresInSec = auth.optInt("refresh_token_expires_in", 7 * 24 * 60 * 60),
                continuation = continuation,
                personalRuntimeEntryLegacy = "",
                signalingUrl = network.getString("signaling_url"),
            )
        }
    }

    /**
     * Checks run in a fixed order and the first one that fails names the error, so a response with
     * several problems reports only the earliest.
     */
    private fun parseContinuationContract(network: JSONObject): ContinuationContract {
        if (!network.has("continuation")) {
            error("exchange_contract_missing_continuation")
        }
        val continuation = network.getJSONObject("continuation")
        val mode = continuation.optString("mode")
        if (mode != "flp_native") {
            error("exchange_contract_invalid_continuation_mode")
        }
        if (!continuation.has("restart_required")) {
            error("exchange_contract_missing_restart_required")
        }
        val restartRequired = continuation.getBoolean("restart_required")
        val restartMode = continuation.optString("restart_mode")
        if (restartMode != "none" && restartMode != "flp_atomic") {
            error("exchange_contract_invalid_restart_mode")
        }
        // The pair must agree: restart_required true needs "flp_atomic", false needs "none".
        if ((restartRequired && restartMode == "none") || (!restartRequired && restartMode != "none")) {
            error("exchange_contract_invalid_restart_pair")
        }
        val bootstrap = continuation.optJSONObject("bootstrap_phase")
            ?: error("exchange_contract_invalid_bootstrap_phase")
        if (!bootstrap.has("policy_epoch") || !bootstrap.has("identity_ready") || !bootstrap.has("signaling_ready")) {
            error("exchange_contract_invalid_bootstrap_snapshot")
        }
        val policyEpoch = bootstrap.getInt("policy_epoch")
        val identityReady = bootstrap.getBoolean("identity_ready")
        val signalingReady = bootstrap.getBoolean("signaling_ready")
        if (policyEpoch < 0) {
            error("exchange_contract_invalid_policy_epoch")
        }
        val healthProfile = continuation.optString("health_profile")
        if (healthProfile != "bootstrap_safe" && healthProfile != "steady_state") {
            error("exchange_contract_invalid_health_profile")
        }
        // An absent key yields an empty string, but a key that is present and blank after trimming
        // is rejected.
        val flpV3Psk = continuation.optString("flp_v3_psk", "").trim()
        if (continuation.has("flp_v3_psk") && flpV3Psk.isBlank()) {
            error("exchange_contract_invalid_flp_v3_psk")
        }
        // Before identity is ready or while the policy epoch is 0, only "bootstrap_safe" is
        // allowed, e.g. epoch 0 with "steady_state" fails.
        if ((policyEpoch == 0 || !identityReady) && healthProfile != "bootstrap_safe") {
            error("exchange_contract_invalid_bootstrap_health_profile")
        }
        return ContinuationContract(
            mode = mode,
            restartRequired = restartRequired,
            restartMode = restartMode,
            policyEpoch = policyEpoch,
            identityReady = identityReady,
            signalingReady = signalingReady,
            healthProfile = healthProfile,
            flpV3Psk = flpV3Psk,
        )
    }

    companion object {
        /**
         * "exchange_http_503_busy" parses 503 and is retried. "exchange_http_404" is not retried.
         * Contract errors and a null message fall into the non-HTTP branch and return true.
         */
        fun isRetryableExchangeFailure(error: Throwable): Boolean {
            val msg = error.message.orEmpty()
            if (!msg.startsWith("exchange_http_")) {
                // Anything other than an HTTP status failure is treated as retryable.
                return true
            }
            val code = msg.removePrefix("exchange_http_").take(3).toIntOrNull() ?: return false
            return code >= 500
        }
    }
}
