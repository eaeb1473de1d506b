/*
 * Five log severities, declared in order from most verbose to most severe.
 */
package com.meldera.core.ports

enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
