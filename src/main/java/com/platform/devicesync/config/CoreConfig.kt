/*
 * Holds fixed endpoints for the local proxy, the internal VPN range and the internal API, and
 * resolves a host string to a probe hostname, probe URL, edge id or display label. Three private
 * alias tables are parsed once from comma-separated key=value strings when the object initializes,
 * and their keys are lowercased. Each lookup trims and lowercases its input and tries its table
 * directly. If that misses, it goes through canonicalEntryProbeHost, which maps aliased addresses
 * to hostnames and rejects bare IP literals. Blank or null input yields null, or "UNKNOWN" for
 * labels.
 */
package com.platform.devicesync.config

import java.net.InetAddress

object CoreConfig {
    val LOCALHOST = "127.0.0.1"
    val LOCAL_SOCKS_PORT = 10808

    val VPN_INTERNAL_ROUTE = "172.20.0.0"
    val VPN_INTERNAL_PREFIX = 24
    val VPN_INTERNAL_CIDR = "$VPN_INTERNAL_ROUTE/$VPN_INTERNAL_PREFIX"

    val INTERNAL_API_HOST = "172.20.0.10"
    val INTERNAL_API_PORT = 3000
    val INTERNAL_SIGNALING_PORT = 8080

    val API_BASE_URL: String = "http://$INTERNAL_API_HOST:$INTERNAL_API_PORT"
    val SIGNALING_WS_URL: String = "ws://$INTERNAL_API_HOST:$INTERNAL_SIGNALING_PORT/ws"

    val SUPPORT_EMAIL = "support@corp.example"
    val DEFAULT_DOWNLOAD_PAGE = "https://corp.example/"
    val PUBLIC_INGRESS_PROBE_URL = "https://corp.example/probe.bin"
    /**
     * Maps raw addresses to hostnames and is read only by canonicalEntryProbeHost.
     */
    private val hostAliases: Map<String, String> =
        parseStringMap(
            "203.0.113.2=edge2.corp.example,203.0.113.3=edge3.corp.example,203.0.113.4=edge4.corp.example,203.0.113.10=core.corp.example",
        )
    private val edgeIdAliases: Map<String, String> =
        parseStringMap(
            "203.0.113.2=edge2,edge2.corp.example=edge2,203.0.113.3=edge3,edge3.corp.example=edge3,203.0.113.4=edge4,edge4.corp.example=edge4,203.0.113.10=core,corp.example=core,core.corp.example=core,172.20.0.10=core,127.0.0.1=core,localhost=core",
        )
    private val hostLabels: Map<String, String> =
        parseStringMap(
            "edge2.corp.example=EDGE2,edge3.corp.example=EDGE3,edge4.corp.example=EDGE4,corp.example=MAIN,core.corp.example=CORE,172.20.0.10=CORE,127.0.0.1=CORE,localhost=CORE",
        )

    /**
     * Returns the alias target or else the normalized input, but null when that result is an IP
     * literal, so an unaliased address never becomes a probe host; e.g. " Core.Corp.Example "
     * comes back as "core.corp.example".
     */
    fun canonicalEntryProbeHost(host: String?): String? {
        val normalized = host?.trim()?.lowercase().orEmpty()
        if (normalized.isBlank()) return null

        val canonical = hostAliases[normalized] ?: normalized
        return canonical.takeIf { !looksLikeIpLiteral(it) }
    }

    fun probeUrlForHost(host: String?): String? {
        val canonicalHost = canonicalEntryProbeHost(host) ?: return null
        return "https://$canonicalHost/probe.bin"
    }

    fun edgeIdForHost(host: String?): String? {
        val normalized = host?.trim()?.lowercase().orEmpty()
        if (normalized.isBlank()) return null

        // A direct hit on the normalized key wins, so listed addresses and hostnames resolve
        // without the canonical step.
        edgeIdAliases[normalized]?.let { return it }

        val canonicalHost = canonicalEntryProbeHost(normalized) ?: return null
        // parseStringMap does not lowercase values, so this lowercase keeps the second lookup
        // aligned with the lowercased keys.
        edgeIdAliases[canonicalHost.lowercase()]?.let { return it }

        // Substring fallback for hosts in neither table; the first matching branch wins if a name
        // contains several markers.
        return when {
            canonicalHost.contains("edge1") -> "edge1"
            canonicalHost.contains("edge2") -> "edge2"
            canonicalHost.contains("edge3") -> "edge3"
            canonicalHost.contains("meldera") -> "core"
            else -> null
        }
    }

    fun labelForHost(host: String?): String {
        val normalized = host?.trim()?.lowercase().orEmpty()
        if (normalized.isBlank()) return "UNKNOWN"

        hostLabels[normalized]?.let { return it }

        // A null canonical host, such as an unmapped IP literal, also reports UNKNOWN.
        val canonicalHost = canonicalEntryProbeHost(normalized) ?: return "UNKNOWN"
        return hostLabels[canonicalHost.lowercase()] ?: "UNKNOWN"
    }

    const val DEBUG_REPORT_FILENAME_PREFIX = "meldera-report-"
    const val DEBUG_REPORT_FILENAME_EXT = ".enc"

    // Parses "key=value,key=value"; keys are lowercased, malformed or blank entries are skipped.
    private fun parseStringMap(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        // Duplicate keys are allowed, and toMap keeps the last value seen.
        return raw.split(',')
            .mapNotNull { item ->
                val separatorIndex = item.indexOf('=')
                // Index -1 (no '=') and 0 (empty key) both fail the <= 0 test, and '=' as the last
                // character means an empty value; e.g. "a=b,=c,d=" yields only a to b.
                if (separatorIndex <= 0 || separatorIndex == item.lastIndex) return@mapNotNull null
                val key = item.substring(0, separatorIndex).trim().lowercase()
                val value = item.substring(separatorIndex + 1).trim()
                if (key.isBlank() || value.isBlank()) return@mapNotNull null
                key to value
            }
            .toMap()
    }

    private fun looksLikeIpLiteral(value: String): Boolean {
        // For literal text, getByName returns without a lookup, so the address string matches only
        // canonical IP text. For a name it resolves the host, and the comparison fails. Any
        // exception, such as an unknown host, counts as not an IP.
        return runCatching { InetAddress.getByName(value).hostAddress == value }.getOrDefault(false)
    }
}
