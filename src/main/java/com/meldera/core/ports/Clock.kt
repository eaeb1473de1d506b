/*
 * Port that supplies the current time in milliseconds, so time can be injected.
 */
package com.meldera.core.ports

interface Clock {

    fun nowMs(): Long
}
