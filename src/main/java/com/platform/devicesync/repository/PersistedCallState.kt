package com.platform.devicesync.repository

import kotlinx.serialization.Serializable

/**
 * Minimal serializable snapshot of a call.
 */
@Serializable
data class PersistedCallState(
    val callId: String,
    val direction: CallDirection,
    val remoteUserId: String,
    val callStateType: String,
    val timestamp: Long
)
