/*
 * Keeps one process-wide ICallService reference that callers register, unregister and read
 * atomically.
 */
package com.platform.devicesync.service

import com.platform.devicesync.ICallService
import java.util.concurrent.atomic.AtomicReference

object CallServiceRegistry {
    private val serviceRef = AtomicReference<ICallService?>()

    fun register(service: ICallService) {
        serviceRef.set(service)
    }

    fun unregister(service: ICallService) {
        // Clears only when this exact instance is still registered, so a newer registration
        // survives.
        serviceRef.compareAndSet(service, null)
    }

    fun currentCallService(): ICallService? = serviceRef.get()
}
