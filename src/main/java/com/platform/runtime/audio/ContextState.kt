/*
 * Declares three states, PROBATION, ACTIVE and RETIRED; no behaviour is attached here.
 */
package com.platform.runtime.audio

enum class ContextState {
    PROBATION,
    ACTIVE,
    RETIRED
}
