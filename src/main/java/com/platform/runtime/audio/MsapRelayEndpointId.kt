/*
 * Derives a name-based UUID from the trimmed call id and role, so each side of a call always gets
 * the same id.
 */
package com.platform.runtime.audio

import java.util.UUID

object MsapRelayEndpointId {
    fun forCallRole(callId: String, isCallInitiator: Boolean): String {
        val role = if (isCallInitiator) "caller" else "callee"
        val stablePayload = "msap-relay-endpoint:${callId.trim()}:$role"
        return UUID.nameUUIDFromBytes(stablePayload.toByteArray(Charsets.UTF_8)).toString()
    }
}
