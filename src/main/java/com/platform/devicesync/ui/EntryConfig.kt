package com.platform.devicesync.ui

/** One transport entry parsed from a bootstrap entry URI. */
data class EntryConfig(
    val serverHost: String,
    val serverPort: Int,
    val uuid: String,
    val flow: String,
    val fingerprint: String,
    val publicKey: String,
    val serverName: String,
    val shortId: String,
)
