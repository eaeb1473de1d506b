package com.platform.devicesync.discovery

/** Type of source that produced this capsule. */
enum class DiscoverySourceType(val code: Int) {
    /**
     * Codes are the uint8 wire values; renumbering would change how capsules that are already
     * signed get read.
     */
    QR_SEED(0),
    HTTPS_CAPSULE(1),
    DNS_TXT(2),
    RESOLVER_QUORUM(3),
    STATIC_ANCHOR(4),
    MANUAL(5);

    companion object {
        fun fromCode(c: Int): DiscoverySourceType? = values().firstOrNull { it.code == c }
    }
}
