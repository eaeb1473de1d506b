/*
 * Bundles the platform ports that the core uses into one object and exposes each one as a public
 * val, so callers reach every port through a single instance. createCallHandle only wraps the
 * given id in a new CallHandle and keeps no record of it.
 */
package com.meldera.core

import com.meldera.core.ports.AudioCapture
import com.meldera.core.ports.AudioPlayback
import com.meldera.core.ports.Clock
import com.meldera.core.ports.Filesystem
import com.meldera.core.ports.Logger
import com.meldera.core.ports.Random
import com.meldera.core.ports.SecureStore
import com.meldera.core.ports.SocketFactory

class MeldeRaCore(
    val audioCapture: AudioCapture,
    val audioPlayback: AudioPlayback,
    val secureStore: SecureStore,
    val socketFactory: SocketFactory,
    val clock: Clock,
    val logger: Logger,
    val random: Random,
    val filesystem: Filesystem
) {
    fun createCallHandle(callId: String): CallHandle {
        return CallHandle(callId)
    }
}
