/*
 * Input to TransportSelector: the raw entry transport name and an optional FLP policy snapshot.
 */
package com.platform.devicesync.transport

data class TransportSelectionContext(
    val entryTransport: String?,
    val policy: EntryListClient.FlpPolicySnapshot?
)
