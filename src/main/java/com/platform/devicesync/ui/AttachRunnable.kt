/*
 * Polls the registry for the call service on the handler's thread. Once it finds the service, it
 * stores it in the shared Compose state and registers the callback; otherwise it reposts itself
 * until it succeeds or is removed.
 */
package com.platform.devicesync.ui

import android.os.Handler
import android.util.Log
import androidx.compose.runtime.MutableState
import com.platform.devicesync.ICallService
import com.platform.devicesync.service.CallServiceRegistry

// Retries every 200 ms until the call service is available, then registers the callback.
class AttachRunnable(
    private val handler: Handler,
    private val binderDelegate: MutableState<ICallService?>,
    private val callback: BinderCallback,
) : Runnable {

    override fun run() {
        val service = CallServiceRegistry.currentCallService()
        if (service != null) {
            binderDelegate.value = service
            Log.i("CallScreen", "Service attached directly")
            // A failed registration is swallowed, so the service stays stored even if the callback
            // never got registered.
            runCatching { service.registerCallback(callback) }
        } else {
            handler.postDelayed(this, 200)
        }
    }
}
