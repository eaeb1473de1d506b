/*
 * Outcome kinds a restart policy can return for a restart request.
 */
package com.platform.devicesync.transport

enum class RestartDecision {
    ALLOW,
    DEFER,
    DENY
}
