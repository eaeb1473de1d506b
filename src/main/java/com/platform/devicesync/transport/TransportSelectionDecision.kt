/*
 * Result of TransportSelector: the chosen engine, or null, plus a reason string.
 */
package com.platform.devicesync.transport

data class TransportSelectionDecision(
    val engine: SelectedTransportEngine?,
    val reason: String
)
