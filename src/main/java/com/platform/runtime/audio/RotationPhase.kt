package com.platform.runtime.audio

/**
 * Rotation phase within epoch
 */
enum class RotationPhase {
    /**
     * Listed in the order phases are declared; ordinal comparisons depend on it.
     */
    LOCAL_ANNOUNCED,
    REMOTE_ADOPTED,
    SYNCED,
    COMMITTED
}
