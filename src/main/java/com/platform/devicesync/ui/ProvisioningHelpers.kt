package com.platform.devicesync.ui

import android.content.Context
import android.util.Base64
import com.platform.devicesync.R
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient
import com.platform.devicesync.provisioning.ProvisioningClient
import com.platform.devicesync.provisioning.QrBootstrapPskSupport
import com.platform.devicesync.provisioning.RuntimeEntryParser
import com.platform.devicesync.transport.EntryListClient
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** The provisioning QR payload: JSON as scanned, or the same JSON base64-wrapped. */
internal fun parseProvisioningPayload(qr: String): JSONObject {
    val text = qr.trim()
    // Text starting with "{" is taken as raw JSON; anything else is base64. Text that decodes as
    // no scheme gives an empty array, so JSONObject throws a JSONException before the "t" check is
    // reached.
    val json = if (text.startsWith("{")) text else String(decodeBase64Lenient(text), Charsets.UTF_8)
    // The exception message is the error code, and errorMessage maps "missing_bootstrap" to its
    // own string.
    return JSONObject(json).also { if (!it.has("t")) throw IllegalStateException("missing_bootstrap") }
}

/** Standard or URL-safe base64, padded or not; an empty array when it is neither. */
internal fun decodeBase64Lenient(s: String): ByteArray {
    // Tried in this order, and the first flag set that decodes wins. Base64.decode throws
    // IllegalArgumentException on bad input, and runCatching turns that into null so the next set
    // is tried.
    val flags = listOf(Base64.DEFAULT, Base64.URL_SAFE, Base64.NO_PADDING, Base64.URL_SAFE or Base64.NO_PADDING)
    return flags.firstNotNullOfOrNull { runCatching { Base64.decode(s, it) }.getOrNull() } ?: ByteArray(0)
}

/** Entry URIs from "b" (an array, or a comma-separated string) and from "flp" (host and port). */
internal fun extractBootstrapEntries(payload: JSONObject): List<String> {
    val fromB = when (val b = payload.opt("b")) {
        is JSONArray -> (0 until b.length()).map { b.optString(it) }
        is String -> b.split(',')
        else -> emptyList()
    }
    val flp = payload.optJSONObject("flp")
    val fromFlp = flp?.takeIf { it.has("host") && it.has("port") }?.let { listOf("flp://${it.getString("host")}:${it.getInt("port")}") }.orEmpty()
    // Entries from "b" come before the flp one. Each is trimmed, and blanks and those the parser
    // rejects are dropped. distinct keeps the first occurrence of each.
    return (fromB + fromFlp).map { it.trim() }.filter { it.isNotEmpty() && runCatching { RuntimeEntryParser.parseEntryConfig(it) }.isSuccess }.distinct()
}

/** The signed strings a QR may carry; the last is the payload itself without its signature. */
internal fun buildProvisioningCanonicalCandidates(
    payload: JSONObject,
    entries: List<String>,
    token: String,
    exp: Long,
    psk: String,
): List<Pair<String, String>> {
    // This copy is re-parsed from text, so removing the signature fields leaves the caller's
    // payload untouched.
    val unsigned = JSONObject(payload.toString()).apply { remove("sig_ed25519"); remove("sig") }
    val flp = payload.optJSONObject("flp")
    return QrBootstrapPskSupport.buildCanonicalCandidates(
        rawB = payload.opt("b") as? String,
        entries = entries,
        token = token,
        exp = exp,
        bootstrapPsk = psk,
        fallbackCanonical = unsigned.toString(),
        flpHost = flp?.optString("host"),
        flpPort = flp?.optInt("port"),
        signalingUrl = flp?.optString("signaling_url"),
    )
}

/**
 * NO_WRAP keeps the encoded digest on one line: 32 bytes become 44 characters.
 */
internal fun sha256Base64(bytes: ByteArray): String =
    Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP)

/** Provisioning error codes to their messages. */
internal fun errorMessage(context: Context, code: String): String = context.getString(
    when (code) {
        "missing_bootstrap" -> R.string.provisioning_error_missing_bootstrap
        "qr_expired" -> R.string.provisioning_error_qr_expired
        "qr_invalid_signature" -> R.string.provisioning_error_qr_invalid_signature
        "signaling_unavailable" -> R.string.provisioning_error_signaling_unavailable
        "no_connection", "socks_not_ready", "vpn_restart_failed" -> R.string.provisioning_no_connection
        else -> R.string.provisioning_error_generic
    }
)

/**
 * Both clients go through the local SOCKS endpoint, with the access token from the exchange
 * result.
 */
internal fun fetchEntrypointsSnapshot(result: ProvisioningClient.ExchangeResult): EntryListClient.EntrypointsSnapshot? =
    EntryListClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT).fetch(result.accessToken)

internal fun fetchFamilyAdmin(result: ProvisioningClient.ExchangeResult): Boolean? =
    FamilyApiClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT).fetchIsFamilyAdmin(result.accessToken, result.userId)
