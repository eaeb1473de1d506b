/*
 * Builds an ordered list of labelled canonical strings from QR bootstrap fields, with the richest
 * format first and the caller's fallback last. It also chooses the bootstrap PSK, preferring the
 * QR value over a saved one.
 */
package com.platform.devicesync.provisioning

object QrBootstrapPskCore {
    fun buildCanonicalCandidates(
        rawB: String?,
        entries: List<String>,
        token: String,
        exp: Long,
        bootstrapPsk: String,
        fallbackCanonical: String,
        flpHost: String? = null,
        flpPort: Int? = null,
        signalingUrl: String? = null
    ): List<Pair<String, String>> {
        // The capacity of 5 matches the most candidates that can be added.
        val out = ArrayList<Pair<String, String>>(5)
        val flpHostValue = flpHost?.trim().orEmpty()
        val flpPortValue = flpPort ?: -1
        val signalingValue = signalingUrl?.trim().orEmpty()
        // The structured v3 form needs all four values, with a positive port and non-blank text.
        if (
            flpHostValue.isNotBlank() &&
            flpPortValue > 0 &&
            signalingValue.isNotBlank() &&
            bootstrapPsk.isNotBlank()
        ) {
            // Example: host "h", port 443, signaling "s", token "t", exp 9 and psk "p" give
            // "3|h|443|s|t|9|p".
            out.add(
                "v3_structured" to
                    "3|$flpHostValue|$flpPortValue|$signalingValue|$token|$exp|$bootstrapPsk"
            )
        }
        if (entries.isNotEmpty() && bootstrapPsk.isNotBlank()) {
            out.add("" to ("3|${entries.joinToString("|")}|$token|$exp|$bootstrapPsk"))
        }
        if (entries.isNotEmpty()) {
            out.add("" to ("2|${entries.joinToString("|")}|$token|$exp"))
        }
        val raw = rawB?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            out.add("v1_raw_b" to "$raw|$token|$exp")
        }
        // No earlier label is "current", so this fallback survives deduplication and the list is
        // never empty.
        out.add("current" to fallbackCanonical)
        // Keeps the first candidate for each label, so on duplicates the earlier entry wins.
        return out.distinctBy { it.first }
    }

    /**
     * Both inputs are trimmed. For example, payload "  " with saved " k " returns "k", and if both
     * are blank the method throws.
     */
    fun resolveBootstrapPsk(payloadPsk: String, savedPsk: String?): String {
        val fromQr = payloadPsk.trim()
        if (fromQr.isNotBlank()) return fromQr
        val fromSession = savedPsk.orEmpty().trim()
        if (fromSession.isNotBlank()) return fromSession
        throw IllegalStateException("qr_missing_bootstrap_psk")
    }
}
