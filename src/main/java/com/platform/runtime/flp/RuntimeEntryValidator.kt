/*
 * Parses a list of allowed "host:port" destinations and checks a host and port against it. Both
 * sides are trimmed and lowercased, so matching ignores case and surrounding spaces. Missing,
 * blank or empty input yields an empty set, which denies every destination.
 */
package com.platform.runtime.flp

import java.util.Locale

object RuntimeEntryValidator {
    fun parseAllowedDestinations(json: String?): Set<String> {
        if (json.isNullOrBlank()) return emptySet()
        return runCatching {
            val values = linkedSetOf<String>()
            // Collects every double-quoted string without validating the JSON, so object keys
            // would be picked up too; ["A.Example:443"] yields "a.example:443".
            val regex = Regex("\"([^\"]+)\"")
            regex.findAll(json).forEach { match ->
                val entry = match.groupValues.getOrNull(1).orEmpty().trim()
                if (entry.isNotBlank()) values += normalize(entry)
            }
            values
        }.getOrDefault(emptySet())
    }

    fun isDestinationAllowed(host: String, port: Int, allowed: Set<String>): Boolean {
        if (host.isBlank() || port <= 0) return false
        if (allowed.isEmpty()) return false
        // Builds "host:port", so an entry stored without a port can never match.
        return allowed.contains(normalize("$host:$port"))
    }

    private fun normalize(value: String): String {
        return value.trim().lowercase(Locale.ROOT)
    }
}
