package com.platform.devicesync.ui

/**
 * Internal to the network probes view (SettingsTools.kt); note is nullable, so readers must handle a
 * summary with no note.
 */
internal data class ProbeUiSummary(
    val text: String,
    val note: String?,
    val severity: ProbeStatus,
)
