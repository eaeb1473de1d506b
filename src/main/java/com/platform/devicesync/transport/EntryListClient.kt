package com.platform.devicesync.transport

import android.content.SharedPreferences
import com.platform.devicesync.config.CoreConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Fetches the entry list (GET /entrypoints, bearer token) through the SOCKS proxy. */
class EntryListClient(
    proxyHost: String,
    proxyPort: Int,
    private val apiBaseUrl: String = CoreConfig.API_BASE_URL,
) {
    /**
     * Every request from this client goes through the local SOCKS proxy. Connecting and reading
     * each give up after 10 seconds.
     */
    private val http = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    data class Entrypoint(val transport: String, val host: String, val port: Int)
    data class RoutingPolicy(val preferredTier: String, val regionPolicyEpoch: Long)
    data class FlpPolicySnapshot(val enabled: Boolean, val forceLegacy: Boolean)
    data class EntrypointsSnapshot(
        val entrypoints: List<Entrypoint>,
        val routingPolicy: RoutingPolicy,
        val flpPolicy: FlpPolicySnapshot?,
    )

    fun fetch(accessToken: String): EntrypointsSnapshot {
        val request = Request.Builder().url("$apiBaseUrl/entrypoints").header("Authorization", "Bearer $accessToken").build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("entrypoints_http_${resp.code}")
            // A missing or empty body becomes "", and JSONObject throws on that. So a blank answer
            // makes fetch fail rather than return an empty list.
            return parse(JSONObject(resp.body?.string().orEmpty()))
        }
    }

    companion object {
        private const val KEY_CACHE = "entrypoints_cache_json"

        /**
         * "entrypoints" and each entry's "host" are required, since getJSONArray and getString
         * throw. Other fields fall back to "", 0 or false. A missing routing_policy reads as an
         * empty one, and a missing flp_policy stays null.
         */
        private fun parse(root: JSONObject): EntrypointsSnapshot {
            val list = root.getJSONArray("entrypoints")
            val routing = root.optJSONObject("routing_policy") ?: JSONObject()
            return EntrypointsSnapshot(
                entrypoints = (0 until list.length()).map { i ->
                    list.getJSONObject(i).let { Entrypoint(it.optString("transport"), it.getString("host"), it.optInt("port")) }
                },
                routingPolicy = RoutingPolicy(routing.optString("preferred_tier"), routing.optLong("region_policy_epoch")),
                flpPolicy = root.optJSONObject("flp_policy")?.let { FlpPolicySnapshot(it.optBoolean("enabled"), it.optBoolean("force_legacy")) },
            )
        }

        /** Keeps the new snapshot's entries first, then the cached ones it does not repeat. */
        fun saveCacheMerged(prefs: SharedPreferences, snapshot: EntrypointsSnapshot) {
            // distinct() compares transport, host and port, and keeps the first copy. Example: new
            // [A, B] with cached [B, C] gives [A, B, C].
            val merged = (snapshot.entrypoints + (loadCache(prefs)?.entrypoints.orEmpty())).distinct()
            val json = JSONObject()
                .put("entrypoints", JSONArray(merged.map { JSONObject().put("transport", it.transport).put("host", it.host).put("port", it.port) }))
                .put("routing_policy", JSONObject().put("preferred_tier", snapshot.routingPolicy.preferredTier).put("region_policy_epoch", snapshot.routingPolicy.regionPolicyEpoch))
            // Routing and FLP policy come from the new snapshot only. Without flp_policy the key
            // is left out, so loadCache later reads it as null.
            snapshot.flpPolicy?.let { json.put("flp_policy", JSONObject().put("enabled", it.enabled).put("force_legacy", it.forceLegacy)) }
            prefs.edit().putString(KEY_CACHE, json.toString()).apply()
        }

        /**
         * A stored value that no longer parses reads as no cache instead of throwing.
         */
        fun loadCache(prefs: SharedPreferences): EntrypointsSnapshot? =
            prefs.getString(KEY_CACHE, null)?.let { runCatching { parse(JSONObject(it)) }.getOrNull() }
    }
}
