/*
 * Tunnel health profiles that AtomicRestartPolicy chooses from bootstrap and signaling readiness.
 */
package com.platform.devicesync.transport

enum class TunnelHealthProfile {
    BOOTSTRAP_SAFE,
    STEADY_STATE
}
