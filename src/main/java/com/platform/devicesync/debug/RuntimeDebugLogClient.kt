/*
 * Fetches log text from the currently registered call service, passing maxLines through; null
 * means no service is registered or the call threw.
 */
package com.platform.devicesync.debug

import android.content.Context
import com.platform.runtime.RuntimeServiceRegistry

class RuntimeDebugLogClient(context: Context) {
    fun collectRuntimeLogs(maxLines: Int): String? {
        val service = RuntimeServiceRegistry.currentCallService() ?: return null
        return runCatching { service.getDebugLogcat(maxLines) }.getOrNull()
    }
}
