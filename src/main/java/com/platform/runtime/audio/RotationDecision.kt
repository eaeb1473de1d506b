package com.platform.runtime.audio

/**
 * Rotation processing decision
 */
enum class RotationDecision {
    /**
     * Ordinals follow declaration order; append new values rather than inserting them.
     */
    PROCESS,
    STALE,
    DUPLICATE
}
