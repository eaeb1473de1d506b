package com.platform.runtime.audio

import java.security.MessageDigest

/**
 * Directional byte ledger for MSAP audio sessions.
 *
 * Separates:
 * - client→server vs server→client bytes
 * - audio payloads vs control overhead
 * - rotation/probation overlap vs retry reopen overhead
 *
 * Designed for comparison against external capture (PCAP) and
 * server-side byte accounting.
 *
 * No PII: raw call_id is hashed.
 */
data class MsapDirectionalByteLedger(
    /** Hash of the call_id (never store raw). */
    val callIdHash: String,

    /** Session lifecycle timestamps. */
    val startedAtMs: Long = System.currentTimeMillis(),
    var endedAtMs: Long = 0L,

    // ── Client→Server (TX from device) ──────────────────────────
    var txClientToServerBytes: Long = 0L,

    // ── Server→Client (RX to device) ────────────────────────────
    var rxServerToClientBytes: Long = 0L,

    // ── Breakdown ────────────────────────────────────────────────
    /** Audio payload bytes. */
    var audioPayloadBytes: Long = 0L,
    /** Control message bytes. */
    var controlBytes: Long = 0L,
    /** Rotation handshake overhead. */
    var rotationHandshakeBytes: Long = 0L,
    /** Extra bytes while two audio streams are active (probation overlap). */
    var probationOverlapBytes: Long = 0L,
    /** Overhead from retry-reopen cycles. */
    var retryReopenBytes: Long = 0L,
    /** Estimated MUX framing overhead. */
    var estimatedMuxOverheadBytes: Long = 0L,
    /** Estimated TLS record overhead. */
    var estimatedTlsOverheadBytes: Long = 0L,

    // ── Server-side accounting ───────────────────────────────────
    var serverTxToClientBytes: Long = 0L,
    var serverRxFromClientBytes: Long = 0L,

    // ── External PCAP / server comparison ────────────────────────
    /** PCAP TCP payload bytes, filled externally. */
    var pcapTcpPayloadBytes: Long = 0L,
    /** Ledger vs PCAP delta as percentage. */
    var ledgerVsPcapDeltaPct: Double = 0.0,
) {
    /** Total estimated wire bytes including MUX + TLS overhead. */
    fun totalEstimatedWireBytes(): Long =
        txClientToServerBytes + rxServerToClientBytes + estimatedMuxOverheadBytes + estimatedTlsOverheadBytes

    /** Snapshot map (no PII — hashed IDs only). */
    fun toSnapshotMap(): Map<String, Any> = mapOf(
        "call_id_hash" to callIdHash,
        "started_at_ms" to startedAtMs,
        "ended_at_ms" to endedAtMs,
        "tx_client_to_server_bytes" to txClientToServerBytes,
        "rx_server_to_client_bytes" to rxServerToClientBytes,
        "audio_payload_bytes" to audioPayloadBytes,
        "control_bytes" to controlBytes,
        "rotation_handshake_bytes" to rotationHandshakeBytes,
        "probation_overlap_bytes" to probationOverlapBytes,
        "retry_reopen_bytes" to retryReopenBytes,
        "estimated_mux_overhead_bytes" to estimatedMuxOverheadBytes,
        "estimated_tls_overhead_bytes" to estimatedTlsOverheadBytes,
        "server_tx_to_client_bytes" to serverTxToClientBytes,
        "server_rx_from_client_bytes" to serverRxFromClientBytes,
        "pcap_tcp_payload_bytes" to pcapTcpPayloadBytes,
        "ledger_vs_pcap_delta_pct" to ledgerVsPcapDeltaPct,
    )

    /**
     * Ledgers are expected to be built with a callIdHash from hashCallId, so only the hash ever
     * reaches toSnapshotMap.
     */
    companion object {
        /** SHA-256 first 8 bytes as 16-char hex string. */
        fun hashCallId(callId: String): String {
            // A new MessageDigest is made on each call because instances keep internal state and
            // are not meant to be shared across threads.
            val digest = MessageDigest.getInstance("SHA-256")
            // The same callId always hashes to the same value, so ledgers for one call can be
            // matched without storing the raw id. Keeping 8 of the 32 digest bytes gives 64 bits,
            // so two different ids can, rarely, share a hash. An empty callId still hashes to a
            // normal 16-char value.
            return digest.digest(callId.toByteArray(Charsets.UTF_8))
                .take(8)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        }
    }
}
