/*
 * Undoes an attach when the Compose effect leaves: it cancels pending retries, unregisters the
 * callback from any attached service and clears the shared state.
 */
package com.platform.devicesync.ui

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.platform.devicesync.ICallService

class BinderDisposable(
    private val handler: Handler,
    private val attachRunnable: AttachRunnable,
    private val callback: BinderCallback,
    private val binderDelegate: MutableState<ICallService?>,
) : DisposableEffectResult {
    override fun dispose() {
        handler.removeCallbacks(attachRunnable)
        runCatching { binderDelegate.value?.unregisterCallback(callback) }
        // Cleared only after unregistering, because the unregister step reads the stored service.
        binderDelegate.value = null
    }
}
