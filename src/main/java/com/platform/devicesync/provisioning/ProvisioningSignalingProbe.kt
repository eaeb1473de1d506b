/*
 * Abstracts a signaling connection whose lifecycle events reach the listener passed to connect.
 */
package com.platform.devicesync.provisioning

interface ProvisioningSignalingProbe {
    fun connect(listener: Listener)
    fun disconnect()

    interface Listener {
        fun onConnected()
        fun onDisconnected(code: Int, reason: String)
        fun onError(t: Throwable?, httpCode: Int?)
    }
}
