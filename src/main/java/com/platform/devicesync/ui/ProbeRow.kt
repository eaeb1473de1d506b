package com.platform.devicesync.ui

/**
 * Internal, built and read only by the network probes view (SettingsTools.kt); timestampMs is a
 * Long in milliseconds.
 */
internal data class ProbeRow(
    val label: String,
    val value: String,
    val status: ProbeStatus,
    val timestampMs: Long,
)
