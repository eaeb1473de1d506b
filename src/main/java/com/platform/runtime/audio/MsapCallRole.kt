/*
 * Call role that the registry passes into its key schedule.
 */
package com.platform.runtime.audio

enum class MsapCallRole {
    CALLER,
    CALLEE,
}
