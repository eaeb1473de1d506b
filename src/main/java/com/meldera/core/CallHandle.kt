/*
 * Immutable value holding one call id; equality compares that id alone.
 */
package com.meldera.core

data class CallHandle(
    val callId: String
)
