/*
 * Lists the four states used as a probe row's status and a summary's severity.
 */
package com.platform.devicesync.ui

enum class ProbeStatus {
    OK,
    WARN,
    ERROR,
    UNKNOWN,
}
