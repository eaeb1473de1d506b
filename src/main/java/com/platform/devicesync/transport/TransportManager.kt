package com.platform.devicesync.transport

import android.content.Context
import android.content.Intent
import android.util.Log
import com.platform.devicesync.provisioning.RuntimeEntryParser
import com.platform.runtime.RuntimeService
import com.platform.runtime.ipc.IpcContract
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts the transport for one entry or a list of entry URIs: picks the engine with
 * [TransportSelector], builds the runtime config and starts [PlatformNetworkService], which starts
 * the runtime. The atomic restart after provisioning is gated by [AtomicRestartPolicy].
 */
class TransportManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("hotline", Context.MODE_PRIVATE)

    fun start(
        serverHost: String,
        serverPort: Int,
        uuid: String,
        flow: String,
        fingerprint: String,
        serverName: String,
        publicKey: String,
        shortId: String,
    ) {
        // A single entry is always tagged with the FLP engine, so the choice then rests on the
        // cached FLP policy alone.
        val entry = JSONObject()
            .put("transport", IpcContract.TRANSPORT_ENGINE_FLP)
            .put("host", serverHost).put("port", serverPort).put("uuid", uuid).put("flow", flow)
            .put("fingerprint", fingerprint).put("server_name", serverName)
            .put("public_key", publicKey).put("short_id", shortId)
        startEntries(listOf(entry))
    }

    /**
     * [entriesJson] is a JSON array of entry URIs; [fromBootstrap] marks the signed QR list, which
     * provisioning has already saved as the allowed one.
     */
    fun startMultiEntry(entriesJson: String, fromBootstrap: Boolean) {
        // Throws on malformed JSON or on an element that is not a string.
        val uris = JSONArray(entriesJson).let { a -> (0 until a.length()).map { a.getString(it) } }
        // A URI that fails to parse is dropped. If all fail, startEntries gets an empty list and
        // reports failure.
        val entries = uris.mapNotNull { uri ->
            val parsed = runCatching { RuntimeEntryParser.parseEntryConfig(uri) }.getOrNull() ?: return@mapNotNull null
            // The transport is the trimmed URI's scheme, or "" when the URI cannot be read.
            JSONObject()
                .put("transport", runCatching { URI(uri.trim()).scheme }.getOrNull().orEmpty())
                .put("host", parsed.serverHost).put("port", parsed.serverPort).put("uuid", parsed.uuid)
                .put("flow", parsed.flow).put("fingerprint", parsed.fingerprint).put("server_name", parsed.serverName)
                .put("public_key", parsed.publicKey).put("short_id", parsed.shortId)
        }
        startEntries(entries)
    }

    /** Stops and starts the runtime again with the last config, unless the restart policy defers it. */
    fun restartRuntimeForFlpAtomicProvisioning(): Boolean {
        // Epoch 0, signaling not ready, provisioning in progress and bootstrap restart allowed are
        // fixed here. Only identity, auth and the last rollback time vary between calls.
        val outcome = AtomicRestartPolicy.evaluate(
            RestartEligibilityContext(
                policyEpoch = 0L,
                identityReady = !prefs.getString("my_id", null).isNullOrBlank(),
                authReady = !prefs.getString("access_token", null).isNullOrBlank(),
                signalingReady = false,
                provisioningInProgress = true,
            ),
            nowMs = System.currentTimeMillis(),
            lastRollbackAtMs = prefs.getLong(PlatformNetworkService.KEY_LAST_ROLLBACK_AT_MS, 0L),
            allowBootstrapAtomicRestart = true,
        )
        Log.i(TAG, "atomic restart ${outcome.decision} reason=${outcome.reason} profile=${outcome.healthProfile}")
        if (outcome.decision != RestartDecision.ALLOW) return false
        // Without a saved config nothing is sent, not even the stop.
        val config = prefs.getString(KEY_CONFIG, null) ?: return false
        // The stop and the launch that follows carry the same sequence number.
        val seq = nextSeq()
        appContext.startService(
            Intent(appContext, RuntimeService::class.java).setAction(IpcContract.ACTION_STOP).putExtra(IpcContract.EXTRA_CONFIG_SEQ, seq)
        )
        launch(config, seq)
        return true
    }

    /** Launches the saved runtime config again, as on a provisioned start; false when none is saved. */
    fun startSavedConfig(): Boolean {
        val config = prefs.getString(KEY_CONFIG, null) ?: return false
        launch(config, nextSeq())
        return true
    }

    private fun startEntries(entries: List<JSONObject>) {
        // Only the first entry's transport decides the engine for the whole list.
        val first = entries.firstOrNull()
        val decision = TransportSelector.decide(
            TransportSelectionContext(first?.optString("transport"), EntryListClient.loadCache(prefs)?.flpPolicy)
        )
        Log.i(TAG, "transport decision engine=${decision.engine} reason=${decision.reason} entries=${entries.size}")
        // An empty list or a non-FLP decision broadcasts failure and leaves the saved config as it
        // was.
        if (first == null || decision.engine != SelectedTransportEngine.FLP) {
            appContext.sendBroadcast(Intent(PlatformNetworkService.ACTION_TRANSPORT_FAILED).setPackage(appContext.packageName))
            return
        }
        val config = JSONObject().put("engine", IpcContract.TRANSPORT_ENGINE_FLP).put("entries", JSONArray(entries)).toString()
        // Saved before launching, so startSavedConfig and the atomic restart can replay it.
        prefs.edit().putString(KEY_CONFIG, config).apply()
        launch(config, nextSeq())
    }

    private fun launch(config: String, seq: Long) {
        // One "host:port" string per entry; for example, host h with port 443 gives "h:443".
        // Throws if an entry has no host or port.
        val allowed = JSONArray(JSONObject(config).getJSONArray("entries").let { a ->
            (0 until a.length()).map { a.getJSONObject(it).let { e -> "${e.getString("host")}:${e.getInt("port")}" } }
        })
        appContext.startForegroundService(
            Intent(appContext, PlatformNetworkService::class.java)
                .putExtra(IpcContract.EXTRA_CONFIG, config)
                .putExtra(IpcContract.EXTRA_CONFIG_SEQ, seq)
                .putExtra(IpcContract.EXTRA_TRANSPORT_ENGINE, IpcContract.TRANSPORT_ENGINE_FLP)
                .putExtra(IpcContract.EXTRA_ALLOWED_DESTINATIONS_JSON, allowed.toString())
        )
    }

    /**
     * The first call returns 1 and each later call one more. The counter is kept in prefs, so it
     * survives restarts.
     */
    private fun nextSeq(): Long {
        val seq = prefs.getLong(KEY_SEQ, 0L) + 1
        prefs.edit().putLong(KEY_SEQ, seq).apply()
        return seq
    }

    private companion object {
        const val TAG = "TransportManager"
        const val KEY_CONFIG = "transport_runtime_config_json"
        const val KEY_SEQ = "transport_runtime_config_seq"
    }
}
