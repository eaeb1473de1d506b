/*
 * Builds the core lazily on the first initialize call and returns that same object from every
 * later call. get only reads it and throws until initialize has run.
 */
package com.platform.devicesync.di

import android.content.Context
import com.meldera.android.audio.AndroidAudioCapture
import com.meldera.android.audio.AndroidAudioPlayback
import com.meldera.android.net.AndroidSocketFactory
import com.meldera.android.securestore.AndroidSecureStore
import com.meldera.android.util.AndroidClock
import com.meldera.android.util.AndroidFilesystem
import com.meldera.android.util.AndroidLogger
import com.meldera.android.util.AndroidRandom
import com.meldera.core.MeldeRaCore

/**
 * Holds one process-wide MeldeRaCore wired to the Android port implementations.
 */
object MeldeRaCoreGraph {
    @Volatile
    private var instance: MeldeRaCore? = null

    fun initialize(context: Context): MeldeRaCore {
        // Fast path: once the core is set, it is returned without taking the lock.
        instance?.let { return it }

        // The second null check inside the lock stops two threads that both passed the fast path
        // from each building a core, so the later thread gets the first thread's instance.
        return synchronized(this) {
            // Only the application context is kept, and the context given to later calls is
            // ignored.
            instance ?: MeldeRaCore(
                audioCapture = AndroidAudioCapture(),
                audioPlayback = AndroidAudioPlayback(),
                secureStore = AndroidSecureStore(context.applicationContext),
                socketFactory = AndroidSocketFactory(),
                clock = AndroidClock(),
                logger = AndroidLogger(),
                random = AndroidRandom(),
                filesystem = AndroidFilesystem()
            ).also { instance = it }
        }
    }

    fun get(): MeldeRaCore {
        return instance ?: throw IllegalArgumentException("MeldeRaCoreGraph is not initialized")
    }
}
