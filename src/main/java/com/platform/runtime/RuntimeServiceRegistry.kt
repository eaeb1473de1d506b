package com.platform.runtime

import java.util.concurrent.atomic.AtomicReference

object RuntimeServiceRegistry {
    private val serviceRef = AtomicReference<IRuntimeCallService?>()

    fun register(service: IRuntimeCallService) {
        serviceRef.set(service)
    }

    fun unregister(service: IRuntimeCallService) {
        // Clears only if this instance is still registered, so a late unregister never removes a
        // newer service.
        serviceRef.compareAndSet(service, null)
    }

    fun currentCallService(): IRuntimeCallService? = serviceRef.get()
}
