/*
 * Turns an entry URI string into EntryConfig. It tries java.net.URI first and falls back to string
 * slicing when that parse fails or yields no host or port. Host and port are mandatory and throw
 * IllegalArgumentException when absent. The remaining fields come from URL-decoded query
 * parameters, with defaults for blank values.
 */
package com.platform.devicesync.provisioning

import com.platform.devicesync.ui.EntryConfig
import java.net.URI
import java.net.URLDecoder

object RuntimeEntryParser {
    fun parseEntryConfig(uri: String): EntryConfig {
        // Line breaks are stripped because pasted or scanned text may wrap, and URI.create rejects
        // them.
        val normalized = uri
            .trim()
            .replace("\n", "")
            .replace("\r", "")
        // A parse failure yields null instead of throwing. The fallbacks then supply host and
        // port, but the query and user info stay empty.
        val parsed: URI? = runCatching { URI.create(normalized) }.getOrNull()
        val hostFromUri = parsed?.host?.trim().orEmpty()
        val host = if (hostFromUri.isNotBlank()) hostFromUri else fallbackHost(normalized)
        if (host.isEmpty()) throw IllegalArgumentException("missing_host")

        // URI uses -1 when no port is given, which sends the code to the string fallback.
        val portFromUri = parsed?.port ?: -1
        val port = if (portFromUri > 0) portFromUri else fallbackPort(normalized)
        if (port <= 0) throw IllegalArgumentException("missing_port")

        val query = parseQuery(parsed?.rawQuery.orEmpty())
        val userId = parsed?.userInfo?.trim().orEmpty()
        // Arguments are positional. Blank query values fall back to fixed defaults, and the last
        // field falls back to the "shortId" parameter.
        return EntryConfig(
            host,
            port,
            userId,
            query["flow"].orEmpty().ifBlank { "" },
            query[""].orEmpty().ifBlank { "chrome" },
            query[""]?.trim().orEmpty(),
            query[""].orEmpty().ifBlank { "flp-bootstrap" },
            query[""].orEmpty().ifBlank { query["shortId"].orEmpty() }
        )
    }

    private fun parseQuery(rawQuery: String): Map<String, String> {
        if (rawQuery.isBlank()) return emptyMap()
        return rawQuery.split(*charArrayOf())
            .mapNotNull { pair ->
                if (pair.isBlank()) return@mapNotNull null
                val idx = pair.indexOf('=')
                // Pairs without '=' or with an empty key are dropped. Since toMap is used, a
                // repeated key keeps its last value.
                if (idx <= 0) return@mapNotNull null
                // URLDecoder turns '+' into a space and decodes percent escapes.
                val key = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                key to value
            }
            .toMap()
    }

    private fun fallbackHost(raw: String): String {
        val noScheme = raw.substringAfter("://", raw)
        val afterUserInfo = noScheme.substringAfter("@", noScheme)
        val beforePath = afterUserInfo.substringBefore("?")
            .substringBefore("#")
        return beforePath.substringBefore(":").trim()
    }

    private fun fallbackPort(raw: String): Int {
        val noScheme = raw.substringAfter("://", raw)
        val afterUserInfo = noScheme.substringAfter("@", noScheme)
        val beforePath = afterUserInfo.substringBefore("?")
            .substringBefore("#")
        // Takes the text after the first colon, so "host:8443" gives 8443, while a missing colon
        // or non-numeric text gives -1.
        val afterHost = beforePath.substringAfter(":", "").trim()
        return afterHost.toIntOrNull() ?: -1
    }
}
