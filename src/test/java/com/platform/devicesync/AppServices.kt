package com.platform.devicesync

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric records started services without running them: this runs each one as Android would
 * (one instance per class, onCreate once, then onStartCommand per start) and destroys them at the end.
 */
object AppServices {
    /**
     * Insertion order is kept so destroyAll can tear services down in reverse creation order.
     */
    private val running = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    fun drain() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A null here means no start is queued, so draining ends.
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Only the first start of a class creates the service. Later starts reuse that
            // instance and only run onStartCommand.
            val controller = running.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * Returns null if the class was never started here or destroyAll has run.
     */
    fun <T : Service> get(cls: Class<T>): T? = running[cls]?.get()?.let(cls::cast)

    /** Runs started services and the main looper, its clock kept with real time, until [condition] holds or [timeoutMs] passes. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            drain()
            if (condition()) return true
            // Sleeps in real time and then advances the looper clock by the same 50 ms, so delayed
            // main-looper work keeps pace with wall time.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // One last check after the deadline, so a condition met during the final wait still
        // counts.
        return condition()
    }

    fun destroyAll() {
        // runCatching keeps one failing onDestroy from skipping the rest.
        running.values.reversed().forEach { runCatching { it.destroy() } }
        running.clear()
    }
}
