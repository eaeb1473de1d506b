/*
 * Readiness snapshot that AtomicRestartPolicy reads to judge bootstrap stability and pick a
 * profile.
 */
package com.platform.devicesync.transport

data class RestartEligibilityContext(
    val policyEpoch: Long,
    val identityReady: Boolean,
    val authReady: Boolean,
    val signalingReady: Boolean,
    val provisioningInProgress: Boolean
)
