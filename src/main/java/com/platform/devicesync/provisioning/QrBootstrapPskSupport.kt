/*
 * Android-side wrapper that delegates candidate building and PSK precedence to QrBootstrapPskCore
 * and adds SharedPreferences storage for the saved PSK.
 */
package com.platform.devicesync.provisioning

import android.content.SharedPreferences

object QrBootstrapPskSupport {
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
        return QrBootstrapPskCore.buildCanonicalCandidates(
            rawB = rawB,
            entries = entries,
            token = token,
            exp = exp,
            bootstrapPsk = bootstrapPsk,
            fallbackCanonical = fallbackCanonical,
            flpHost = flpHost,
            flpPort = flpPort,
            signalingUrl = signalingUrl
        )
    }

    fun resolveBootstrapPsk(payloadPsk: String, prefs: SharedPreferences): String {
        // The stored value is only a fallback, and the core still prefers a non-blank payload PSK.
        val savedSessionPsk = prefs.getString("", "")
        return QrBootstrapPskCore.resolveBootstrapPsk(payloadPsk, savedSessionPsk)
    }

    fun persistBootstrapPsk(prefs: SharedPreferences, psk: String) {
        // Writes under the same key that resolveBootstrapPsk reads. apply() updates memory at once
        // and persists to disk asynchronously.
        prefs.edit().putString("", psk).apply()
    }
}
