package com.platform.devicesync.repository

/** A missed incoming call as the server lists it. */
data class MissedCall(
    val callId: String,
    val fromUserId: String,
    val fromSlot: Int,
    val timestamp: Long,
    val seen: Boolean,
)
