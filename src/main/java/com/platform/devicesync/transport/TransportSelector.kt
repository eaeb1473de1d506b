/*
 * Chooses the transport engine from an entry transport name and an optional FLP policy. The name
 * is trimmed and lowercased, with null becoming empty, so " FLP " matches. An enabled policy
 * governs strictly: forceLegacy wins, then only an exact "flp" selects FLP. With no policy or a
 * disabled one, a blank name also selects FLP.
 */
package com.platform.devicesync.transport

object TransportSelector {
    fun decide(context: TransportSelectionContext): TransportSelectionDecision {
        val normalizedEntryTransport = context.entryTransport?.trim()?.lowercase().orEmpty()
        val policy = context.policy
        if (policy != null && policy.enabled) {
            // forceLegacy is only consulted when the policy is enabled.
            if (policy.forceLegacy) {
                return TransportSelectionDecision(
                    engine = null,
                    reason = "force_legacy"
                )
            }
            if (normalizedEntryTransport != "flp") {
                return TransportSelectionDecision(
                    engine = null,
                    reason = "entry_transport_not_flp"
                )
            }
            return TransportSelectionDecision(
                engine = SelectedTransportEngine.FLP,
                reason = "canary_match"
            )
        }
        // Without an enabled policy, a missing or blank entry transport is treated as FLP.
        if (normalizedEntryTransport.isBlank() || normalizedEntryTransport == "flp") {
            return TransportSelectionDecision(
                engine = SelectedTransportEngine.FLP,
                reason = "bootstrap_assume_flp"
            )
        }
        return TransportSelectionDecision(
            engine = null,
            reason = "entry_transport_not_flp"
        )
    }
}
