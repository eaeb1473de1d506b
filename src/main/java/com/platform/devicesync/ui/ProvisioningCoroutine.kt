/*
 * Runs device provisioning from a scanned QR payload. It checks the payload's Ed25519 signature,
 * stores the bootstrap key and entries, and starts the transport. It then exchanges the bootstrap
 * token over the local SOCKS port, commits the issued credentials, restarts the runtime if the
 * decider asks for it, and waits for signaling. After that it fetches entry policy, UI config and
 * admin status. ProvisioningCoroutine.run drives provision, which moves statusState through its
 * stage names while all results land in the shared SharedPreferences; the top-level helpers poll
 * the SOCKS listener and maintain the bootstrap entry lists.
 */
package com.platform.devicesync.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.BearerSignalingProbe
import com.platform.devicesync.provisioning.Ed25519Verifier
import com.platform.devicesync.provisioning.FamilyApiClient
import com.platform.devicesync.provisioning.ProvisioningActivationGate
import com.platform.devicesync.provisioning.ProvisioningClient
import com.platform.devicesync.provisioning.ProvisioningPostExchangeDecider
import com.platform.devicesync.provisioning.PublicKeys
import com.platform.devicesync.provisioning.QrBootstrapPskSupport
import com.platform.devicesync.provisioning.RuntimeEntryParser
import com.platform.devicesync.provisioning.SLOT_MAPPING_PREF_KEY
import com.platform.devicesync.provisioning.SLOT_MAPPING_VERSION
import com.platform.devicesync.provisioning.VpnAwaiter
import com.platform.devicesync.provisioning.toExchangeContinuationDto
import com.platform.devicesync.provisioning.writeUiConfig
import com.platform.devicesync.transport.EntryListClient
import com.platform.devicesync.transport.TransportManager
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Calls probeSocks on the IO dispatcher and waits 250 ms between failed probes until one succeeds
 * or timeoutMs of wall-clock time passes. Each round takes at least 250 ms, so a 5000 ms timeout
 * allows at most 20 probes.
 */
private suspend fun awaitSocksReady(timeoutMs: Long): Boolean {
    val start = System.currentTimeMillis()
    val target = InetSocketAddress(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
    while (System.currentTimeMillis() - start < timeoutMs) {
        val ok = withContext(Dispatchers.IO) { probeSocks(target) }
        if (ok) return true
        delay(250)
    }
    return false
}

/**
 * Returns true only if the listener answers the greeting with exactly 0x05 0x00, which means SOCKS
 * version 5 with no authentication accepted. Connect and read each time out after 300 ms, and any
 * exception counts as false.
 */
internal fun probeSocks(target: InetSocketAddress): Boolean {
    return try {
        Socket().use { s ->
            s.soTimeout = 300
            s.connect(target, 300)
            // SOCKS5 greeting offering only the no-authentication method.
            s.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00))
            val response = ByteArray(2)
            // A single read may return just one byte, and that short read counts as failure; the
            // polling loop in awaitSocksReady simply tries again.
            val n = s.getInputStream().read(response)
            n == 2 && response[0] == 0x05.toByte() && response[1] == 0x00.toByte()
        }
    } catch (_: Throwable) {
        false
    }
}

/**
 * Writes the same JSON array under both keys. Later the allowed copy may be narrowed to policy
 * hosts, while the cached copy keeps the full list; apply writes to disk asynchronously.
 */
private fun saveBootstrapCaches(prefs: SharedPreferences, entries: List<String>) {
    val entriesJson = JSONArray(entries).toString()
    prefs.edit()
        .putString("allowed_bootstrap_entries_json", entriesJson)
        .putString("cached_bootstrap_entries_json", entriesJson)
        .apply()
}

/**
 * Keeps each raw entry whose parsed serverHost is in allowedHosts, in its original order. Blank or
 * unparsable entries are dropped, and input that is not a JSON array yields an empty array. With
 * entries [A, B], where only A's host is allowed, the result is [A].
 */
private fun filterAllowedEntries(entriesJson: String, allowedHosts: Set<String>): JSONArray {
    return runCatching {
        val input = JSONArray(entriesJson)
        val out = JSONArray()
        for (i in 0 until input.length()) {
            val raw = input.optString(i).trim()
            if (raw.isBlank()) continue
            val host = runCatching { RuntimeEntryParser.parseEntryConfig(raw).serverHost }.getOrNull()
            if (!host.isNullOrBlank() && allowedHosts.contains(host)) out.put(raw)
        }
        out
    }.getOrElse { JSONArray() }
}

/**
 * One provisioning attempt. It reports progress and failure only through the two Compose states,
 * which the UI observes, and calls onProvisioned after success.
 */
internal class ProvisioningCoroutine(
    private val qrContents: String,
    private val prefs: SharedPreferences,
    private val transportManager: TransportManager,
    private val appContext: Context,
    private val onProvisioned: () -> Unit,
    private val errorState: MutableState<String?>,
    private val statusState: MutableState<String?>,
) {
    /**
     * onProvisioned runs only when provision returns normally. Any Throwable clears the status and
     * turns the exception message, or "provision_failed" if there is none, into the error text.
     */
    suspend fun run() {
        try {
            provision()
            onProvisioned()
        } catch (e: Throwable) {
            statusState.value = null
            errorState.value = errorMessage(appContext, e.message ?: "provision_failed")
        }
    }

    private suspend fun provision() {
        errorState.value = null
        statusState.value = "validating"

        // getString("t") throws when the token is missing, and run turns that into an error. A
        // missing exp becomes Long.MAX_VALUE, and the expiry check is skipped entirely.
        val payload = parseProvisioningPayload(qrContents)
        val bootstrapToken = payload.getString("t")
        val exp = if (payload.has("exp")) payload.getLong("exp") else Long.MAX_VALUE
        // Prefers sig_ed25519 and falls back to sig; whitespace is stripped before the lenient
        // Base64 decode.
        val signatureBase64 = payload.optString("sig_ed25519").ifBlank { payload.optString("sig") }
            .replace(Regex("\\s+"), "")
        val signature = decodeBase64Lenient(signatureBase64)
        val encodedPayloadKey = payload.optString("p", "").trim()
        val entries = extractBootstrapEntries(payload)
        if (entries.isEmpty()) throw IllegalStateException("missing_bootstrap")
        val v = payload.optInt("v", 1)
        Log.i("Provisioning", "qr parsed v=$v bType=${payload.opt("b")?.javaClass?.simpleName ?: "null"} flpType=${payload.opt("flp")?.javaClass?.simpleName ?: "null"} entries=${entries.size} tLen=${bootstrapToken.length} exp=$exp sigLen=${signature.size} pLen=${encodedPayloadKey.length}")
        // exp is compared in seconds. With exp=1000, now=1000 passes and now=1001 throws
        // qr_expired.
        val now = System.currentTimeMillis() / 1000
        if (payload.has("exp") && now > exp) throw IllegalStateException("qr_expired")

        // Several canonical serializations of the payload are tried. The first one that verifies
        // against the provisioning key wins, and only its kind, length and SHA-256 are logged.
        val candidates = buildProvisioningCanonicalCandidates(payload, entries, bootstrapToken, exp, encodedPayloadKey)

        val verified = candidates.firstNotNullOfOrNull { (kind, candidate) ->
            if (Ed25519Verifier.verify(PublicKeys.PROVISIONING_KEY, candidate.toByteArray(), signature)) {
                val canonicalLen = candidate.length
                val canonicalSha = sha256Base64(candidate.toByteArray())
                Triple(kind, canonicalLen, canonicalSha)
            } else {
                null
            }
        }

        // On failure the log records each candidate's kind and length, never the content.
        if (verified == null) {
            val summary = candidates.joinToString(",") { (k, s) -> "$k:${s.length}" }
            Log.w("Provisioning", "qr signature verify failed v=$v entries=${entries.size} sigLen=${signature.size} candidates=[$summary]")
            throw IllegalStateException("qr_invalid_signature")
        }
        val (kind, canonicalLen, canonicalSha) = verified
        Log.i("Provisioning", "qr signature verified kind=$kind canonicalSha=$canonicalSha len=$canonicalLen")

        // When p is blank the resolver's result still comes from prefs, and that value is written
        // back by persistBootstrapPsk.
        val effectivePsk = QrBootstrapPskSupport.resolveBootstrapPsk(encodedPayloadKey, prefs)
        if (encodedPayloadKey.isBlank()) Log.i("Provisioning", "using_saved_psk (v2 QR fallback)")

        QrBootstrapPskSupport.persistBootstrapPsk(prefs, effectivePsk)
        Log.i("Provisioning", "bootstrap_psk_saved len=${effectivePsk.length}")
        saveBootstrapCaches(prefs, entries)
        // Clear previous entry selection state so the fresh bootstrap list is used.
        try {
            // Clearing is best effort, so an exception here is ignored and provisioning continues.
            prefs.edit()
                .remove("last_good_entry_uri")
                .remove("entry_bad_until_ms_json")
                .remove("entry_rtt_cache_json")
                .remove("entry_throughput_cache_json")
                .apply()
            Log.i("Provisioning", "last_good cleared for fresh bootstrap entries=${entries.size}")
        } catch (_: Throwable) {}

        statusState.value = "connecting_lobby"
        // Two or more entries start multi-entry mode with the JSON list. A single entry is parsed
        // and started directly, and a parse error there aborts through run.
        if (entries.size > 1) transportManager.startMultiEntry(JSONArray(entries).toString(), true) else {
            val parsed = RuntimeEntryParser.parseEntryConfig(entries.first())
            transportManager.start(parsed.serverHost, parsed.serverPort, parsed.uuid, parsed.flow, parsed.fingerprint, parsed.serverName, parsed.publicKey, parsed.shortId)
        }
        if (!VpnAwaiter.awaitReady(appContext)) throw IllegalStateException("no_connection")

        statusState.value = "exchanging_token"
        // The device id is created once and reused on later provisioning runs.
        var deviceId = prefs.getString("device_id", null)
        if (deviceId.isNullOrBlank()) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }
        val client = ProvisioningClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        var exchange: ProvisioningClient.ExchangeResult? = null
        var lastError: Throwable? = null
        // Up to 5 attempts. Each waits up to 5 s for SOCKS; if it is not ready, the attempt pauses
        // 500 ms and goes on. Retryable exchange errors pause 750 ms, while any other error is
        // rethrown at once.
        for (attempt in 1..5) {
            if (!awaitSocksReady(5000)) {
                lastError = IllegalStateException("socks_not_ready")
                delay(500)
                continue
            }
            try {
                exchange = withContext(Dispatchers.IO) {
                    client.exchangeViaSocks(bootstrapToken, deviceId)
                }
                break
            } catch (e: Throwable) {
                if (!ProvisioningClient.isRetryableExchangeFailure(e)) throw e
                lastError = e
                Log.w("Provisioning", "exchange_retry attempt=$attempt lastError=${e.message}")
                delay(750)
            }
        }
        // If no attempt succeeded, the last recorded error is thrown.
        val result = exchange ?: throw lastError ?: IllegalStateException("exchange_failed")
        statusState.value = "saving"
        // A blank FLP v3 key aborts before any credential is written.
        val flpV3Psk = result.continuation.flpV3Psk.trim()
        if (flpV3Psk.isBlank()) throw IllegalStateException("exchange_contract_missing_flp_v3_psk")
        // commit is synchronous, so the credentials are on disk before the runtime may restart.
        // The refresh expiry is absolute: with 86400 s it is now plus 86,400,000 ms.
        val committed = prefs.edit()
            .putString("my_id", result.userId)
            .putString("family_id", result.familyId)
            .putInt("slot_index", result.slotIndex)
            .putString("access_token", result.accessToken)
            .putInt("expires_in", result.expiresInSec)
            .putLong("token_issued_at", System.currentTimeMillis())
            .putString("refresh_token", result.refreshToken)
            .putLong("refresh_token_expires_at", System.currentTimeMillis() + (result.refreshTokenExpiresInSec * 1000L))
            .putString("personal_runtime_entry", result.personalRuntimeEntry)
            .putString("signaling_url", result.signalingUrl)
            .putString("flp_v3_psk", flpV3Psk)
            .commit()
        if (!committed) throw IllegalStateException("prefs_commit_failed")

        // A rejection from the decider is logged and rethrown. Provisioning then fails, but the
        // credentials committed above stay stored.
        val continuationTransition = try {
            ProvisioningPostExchangeDecider.decide(
                result.continuation.toExchangeContinuationDto(),
                result.personalRuntimeEntryLegacy,
            )
        } catch (t: Throwable) {
            Log.w("Provisioning", "post_exchange_legacy_contract_rejected reason=${t.message}")
            throw t
        }
        // On the restart path the runtime is restarted and VPN readiness is awaited again; either
        // failure aborts.
        val restartNeeded = continuationTransition.decision.requiresFlpAtomicRestart
        if (!restartNeeded) {
            Log.i(
                "Provisioning",
                "post_exchange_continue_without_restart policyEpoch=${result.continuation.policyEpoch} identityReady=${result.continuation.identityReady} signalingReady=${result.continuation.signalingReady} healthProfile=${result.continuation.healthProfile} legacyPresent=${continuationTransition.legacyFieldPresent}",
            )
        } else {
            statusState.value = "restarting_vpn"
            Log.i(
                "Provisioning",
                "post_exchange_flp_atomic_restart policyEpoch=${result.continuation.policyEpoch} identityReady=${result.continuation.identityReady} signalingReady=${result.continuation.signalingReady} healthProfile=${result.continuation.healthProfile} legacyPresent=${continuationTransition.legacyFieldPresent}",
            )
            if (!transportManager.restartRuntimeForFlpAtomicProvisioning()) {
                throw IllegalStateException("vpn_restart_failed")
            }
            if (!VpnAwaiter.awaitReady(appContext)) {
                throw IllegalStateException("no_connection")
            }
        }

        // Wait until signaling is reachable with the issued access token.
        val signalingReady = ProvisioningActivationGate.awaitBearerSignalingReady(
            BearerSignalingProbe(
                result.signalingUrl,
                result.accessToken,
                result.userId,
            ),
        )
        // If signaling does not become ready, provisioning fails with signaling_unavailable; the
        // timeout shown in the log is a fixed literal.
        if (!signalingReady) {
            Log.w("Provisioning", "post_exchange_signaling_not_ready timeoutMs=12000")
            throw IllegalStateException("signaling_unavailable")
        }
        Log.i("Provisioning", "post_exchange_signaling_ready")

        statusState.value = "syncing_entry_policy"
        // Entry-policy sync is best effort: any failure in this block is logged and provisioning
        // goes on. There are up to 5 fetches, 1 s apart.
        try {
            var snapshot: EntryListClient.EntrypointsSnapshot? = null
            var lastSyncError: Throwable? = null
            for (attempt in 1..5) {
                val fetched = runCatching {
                    withContext(Dispatchers.IO) { fetchEntrypointsSnapshot(result) }
                }
                snapshot = fetched.getOrNull()
                if (snapshot != null) break
                // A fetch that succeeds with null has no exception, so the previous error is kept.
                lastSyncError = fetched.exceptionOrNull() ?: lastSyncError
                delay(1000)
            }
            val finalSnapshot = snapshot ?: throw (lastSyncError ?: IllegalStateException("entry_policy_sync_failed"))
            EntryListClient.saveCacheMerged(prefs, finalSnapshot)
            // Only hosts of flp entrypoints count. With none, the allowed bootstrap list is left
            // untouched.
            val allowedHosts = finalSnapshot.entrypoints.filter { it.transport == "flp" }.map { it.host }.toSet()
            if (allowedHosts.isNotEmpty()) {
                val oldEntriesJson = prefs.getString("allowed_bootstrap_entries_json", "[]") ?: ""
                val filtered = filterAllowedEntries(oldEntriesJson, allowedHosts)
                // An empty filter result would leave no usable entry, so the original list is
                // kept. A non-empty result also drops last_good_entry_uri so that no stale
                // selection survives.
                if (filtered.length() > 0) {
                    prefs.edit()
                        .putString("allowed_bootstrap_entries_json", filtered.toString())
                        .remove("last_good_entry_uri")
                        .apply()
                    Log.i("Provisioning", "entry allowlist filtered for flp hosts kept=${filtered.length()}")
                } else {
                    Log.w("Provisioning", "entry allowlist filter produced empty set; keep original bootstrap list")
                }
            }
            Log.i("Provisioning", "entry policy synced entries=${finalSnapshot.entrypoints.size} preferred_tier=${finalSnapshot.routingPolicy.preferredTier} region_policy_epoch=${finalSnapshot.routingPolicy.regionPolicyEpoch}")
            // Bootstrap window: the snapshot is applied without an immediate reselect.
            if (finalSnapshot.routingPolicy.regionPolicyEpoch > 0) {
                Log.i("Provisioning", "entry policy reselect skipped in bootstrap window region_policy_epoch=${finalSnapshot.routingPolicy.regionPolicyEpoch}")
            }
        } catch (t: Throwable) {
            Log.w("Provisioning", "entry policy sync/reselect failed: ${t.message}", t)
        }

        // UI config is best effort. There are up to 8 attempts with 3 s pauses, so up to 21 s of
        // waiting. A successful null result ends the loop and then fails as ui_config_failed.
        try {
            var cfg: FamilyApiClient.UiConfig? = null
            var lastUiConfigError: Throwable? = null
            for (attempt in 1..8) {
                val fetched = runCatching {
                    withContext(Dispatchers.IO) { loadUiConfig(result.accessToken) }
                }
                if (fetched.isSuccess) {
                    cfg = fetched.getOrNull()
                    break
                }
                lastUiConfigError = fetched.exceptionOrNull()
                delay(3000)
            }
            val finalCfg = cfg ?: throw (lastUiConfigError ?: IllegalStateException("ui_config_failed"))
            // The stored version is read before writeUiConfig overwrites it, so the migration log
            // compares the old and new values.
            val previousVersion = prefs.getInt(SLOT_MAPPING_PREF_KEY, 0)
            prefs.edit().apply {
                // Slots, this user's palette, the audio modes and the version, as every ui-config
                // sync writes them; a fresh version clears any pending one.
                writeUiConfig(this, finalCfg, result.userId)
                // The peer is the first member whose id differs from this user's; a blank id is
                // not stored.
                finalCfg.members.firstOrNull { it.userId != result.userId }?.userId?.let { peerId ->
                    if (peerId.isNotBlank()) putString("peer_user_id", peerId)
                }
                apply()
            }
            Log.i("Provisioning", "ui-config saved members=${finalCfg.members.size} slot1=${prefs.getString("slot1_user_id", "")} slot2=${prefs.getString("slot2_user_id", "")}")
            if (previousVersion < SLOT_MAPPING_VERSION) {
                Log.i("Provisioning", "ui-slot mapping migrated v${previousVersion}->$SLOT_MAPPING_VERSION")
            }
        } catch (t: Throwable) {
            Log.w("Provisioning", "ui-config fetch/save failed: ${t.message}", t)
        }

        // Same retry pattern as UI config. On failure is_family_admin keeps any earlier value, and
        // a null result becomes is_family_admin_failed.
        try {
            var isAdmin: Boolean? = null
            var lastAdminError: Throwable? = null
            for (attempt in 1..8) {
                val fetched = runCatching {
                    withContext(Dispatchers.IO) { fetchFamilyAdmin(result) }
                }
                if (fetched.isSuccess) {
                    isAdmin = fetched.getOrNull()
                    break
                }
                lastAdminError = fetched.exceptionOrNull()
                delay(3000)
            }
            val finalIsAdmin = isAdmin ?: throw (lastAdminError ?: IllegalStateException("is_family_admin_failed"))
            prefs.edit().putBoolean("is_family_admin", finalIsAdmin).apply()
            Log.i("Provisioning", "is_family_admin=$finalIsAdmin")
        } catch (t: Throwable) {
            Log.w("Provisioning", "is_family_admin check failed: ${t.message}", t)
        }

        // The 900 ms pause keeps "ready" visible before run calls onProvisioned.
        statusState.value = "ready"
        Log.i("Provisioning", "provisioning complete; opening main UI")
        delay(900)
    }
}
