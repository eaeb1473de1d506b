/*
 * Reports wall-clock milliseconds since the epoch, which jump when the clock is set.
 */
package com.meldera.android.util

import com.meldera.core.ports.Clock

class AndroidClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
