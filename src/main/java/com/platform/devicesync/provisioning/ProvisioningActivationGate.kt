package com.platform.devicesync.provisioning

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Waits until signaling accepts the new bearer token. */
object ProvisioningActivationGate {
    private const val RETRY_DELAY_MS = 1_000L

    /** True once the probe connects within [timeoutMs]; a failed attempt is retried until then. */
    suspend fun awaitBearerSignalingReady(probe: ProvisioningSignalingProbe, timeoutMs: Long = 12_000): Boolean = try {
        withTimeoutOrNull(timeoutMs) {
            var connected = false
            while (!connected) {
                val attempt = CompletableDeferred<Boolean>()
                probe.connect(object : ProvisioningSignalingProbe.Listener {
                    override fun onConnected() { attempt.complete(true) }
                    override fun onDisconnected(code: Int, reason: String) { attempt.complete(false) }
                    override fun onError(t: Throwable?, httpCode: Int?) { attempt.complete(false) }
                })
                connected = attempt.await()
                if (!connected) {
                    probe.disconnect()
                    delay(RETRY_DELAY_MS)
                }
            }
            true
        } ?: false
    } finally {
        probe.disconnect()
    }
}
