package com.platform.devicesync.provisioning

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.platform.devicesync.transport.PlatformNetworkService

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object VpnAwaiter {
    /**
     * Returns true once the transport reports ready, false on an explicit failure broadcast.
     * Throws a timeout cancellation if neither happens within [timeoutMs].
     *
     * Checks [PlatformNetworkService.isReady] immediately first so a service that already reached
     * Ready before this coroutine runs unblocks instantly.
     */
    suspend fun awaitReady(appContext: Context, timeoutMs: Long = 45_000): Boolean {
        // Fast path: already Ready (Transport came up before we were called).
        if (PlatformNetworkService.isReady()) return true

        return withTimeout(timeoutMs) {
            suspendCancellableCoroutine<Boolean> { cont ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // A null action maps to an empty string, which matches no branch and is
                        // ignored.
                        when (intent?.action ?: "") {
                            "com.platform.devicesync.transport.ACTION_TRANSPORT_READY" -> {
                                // Unregistering inside runCatching tolerates a receiver already
                                // removed by the cancellation handler or an earlier broadcast.
                                runCatching { appContext.unregisterReceiver(this) }
                                // Ready resolves true; either failure broadcast resolves false, so
                                // the caller can distinguish failure from timeout.
                                cont.resume(true)
                            }
                            "com.platform.devicesync.transport.ACTION_TRANSPORT_FAILED",
                            "com.platform.devicesync.transport.ACTION_SOCKS_FAILED" -> {
                                runCatching { appContext.unregisterReceiver(this) }
                                cont.resume(false)
                            }
                        }
                    }
                }
                val filter = IntentFilter().apply {
                    addAction("com.platform.devicesync.transport.ACTION_TRANSPORT_READY")
                    addAction("com.platform.devicesync.transport.ACTION_TRANSPORT_FAILED")
                    addAction("com.platform.devicesync.transport.ACTION_SOCKS_FAILED")
                }
                // Not exported, so only broadcasts from this app can resolve the wait.
                ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

                // Re-check after registering — covers the narrow race where Transport reached Ready
                // between the early check above and registerReceiver().
                if (PlatformNetworkService.isReady()) {
                    runCatching { appContext.unregisterReceiver(receiver) }
                    cont.resume(true)
                    // Returning here skips installing the cancellation handler, since the receiver
                    // is already unregistered.
                    return@suspendCancellableCoroutine
                }

                // On timeout or caller cancellation the receiver is removed so it does not leak or
                // resume a finished continuation.
                cont.invokeOnCancellation {
                    runCatching { appContext.unregisterReceiver(receiver) }
                }
            }
        }
    }
}
