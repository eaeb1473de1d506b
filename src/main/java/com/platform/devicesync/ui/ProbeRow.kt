package com.platform.devicesync.ui

/**
 * Private to this file, so rows are built and read only here; timestampMs is a Long in
 * milliseconds.
 */
internal data class ProbeRow(
    val label: String,
    val value: String,
    val status: ProbeStatus,
    val timestampMs: Long,
)
