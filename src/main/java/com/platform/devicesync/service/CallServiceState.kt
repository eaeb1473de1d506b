/*
 * Models the states a call service can report as one serializable sealed hierarchy: an idle state
 * with connection, presence and audio-policy diagnostics, four call phases keyed by callId, and a
 * runtime version mismatch. Each SerialName is the type tag kotlinx.serialization writes for
 * polymorphic encoding, so renaming one breaks decoding of values written under the old tag.
 */
package com.platform.devicesync.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CallServiceState {
    /**
     * Every field has a default, so a bare Idle() reads as disconnected, not ready, with empty
     * presence and busy maps.
     */
    @Serializable
    @SerialName("idle")
    data class Idle(
        val connectionReady: Boolean = false,
        val wsHealthState: String = "DISCONNECTED",
        val transportState: String = "DISCONNECTED",
        val runtimeDiagnosticJson: String? = null,
        val presenceReady: Boolean = false,
        val presenceByUserId: Map<String, Boolean> = emptyMap(),
        val presenceStatusByUserId: Map<String, String> = emptyMap(),
        val busyByUserId: Map<String, Boolean> = emptyMap(),
        val audioPolicyRestartRequired: Boolean = false,
        val audioPolicyRestartSummary: String? = null
    ) : CallServiceState()

    @Serializable
    @SerialName("outgoing_preparing")
    data class OutgoingPreparing(
        val callId: String,
        val targetUser: String,
        val startTime: Long,
        val isSpeakerphoneOn: Boolean = false
    ) : CallServiceState()

    /**
     * Has the same fields as OutgoingPreparing, so only the type tag tells them apart.
     */
    @Serializable
    @SerialName("outgoing_ringing")
    data class OutgoingRinging(
        val callId: String,
        val targetUser: String,
        val startTime: Long,
        val isSpeakerphoneOn: Boolean = false
    ) : CallServiceState()

    /**
     * Names the caller in fromUser and stamps receivedTime instead of startTime.
     */
    @Serializable
    @SerialName("incoming_ringing")
    data class IncomingRinging(
        val callId: String,
        val fromUser: String,
        val receivedTime: Long,
        val isSpeakerphoneOn: Boolean = false
    ) : CallServiceState()

    @Serializable
    @SerialName("active")
    data class Active(
        val callId: String,
        val remoteUser: String,
        val startTime: Long,
        val isSpeakerphoneOn: Boolean = false
    ) : CallServiceState()

    /**
     * Carries no call id or user, only the version numbers and buildId.
     */
    @Serializable
    @SerialName("runtime_version_mismatch")
    data class RuntimeVersionMismatch(
        val currentVersion: Int,
        val requiredVersion: Int,
        val buildId: String
    ) : CallServiceState()
}
