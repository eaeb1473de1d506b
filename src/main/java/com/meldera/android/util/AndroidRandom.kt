/*
 * Fills buffers from one SecureRandom, created with the object and shared by every call.
 */
package com.meldera.android.util

import com.meldera.core.ports.Random
import java.security.SecureRandom

class AndroidRandom : Random {
    private val secureRandom = SecureRandom()
    override fun nextBytes(buf: ByteArray) = secureRandom.nextBytes(buf)
}
