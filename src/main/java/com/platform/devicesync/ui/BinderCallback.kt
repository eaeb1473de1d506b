/*
 * Receives service state as JSON over the binder, decodes it into CallServiceState and hands each
 * decoded value to the handler's thread.
 */
package com.platform.devicesync.ui

import android.os.Handler
import com.platform.devicesync.ICallServiceCallback
import com.platform.devicesync.service.CallServiceState
import kotlinx.serialization.json.Json

class BinderCallback(
    private val handler: Handler,
    private val json: Json,
    private val onStateChanged: (CallServiceState) -> Unit,
) : ICallServiceCallback.Stub() {
    override fun onStateChanged(stateJson: String) {
        // JSON that fails to decode gives null, and that update is silently dropped.
        runCatching { json.decodeFromString(CallServiceState.serializer(), stateJson) }
            .getOrNull()
            ?.let { handler.post { onStateChanged(it) } }
    }
}
