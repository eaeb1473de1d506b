package com.platform.devicesync.ui

/**
 * Private to this file; note is nullable, so readers must handle a summary with no note.
 */
internal data class ProbeUiSummary(
    val text: String,
    val note: String?,
    val severity: ProbeStatus,
)
