/*
 * Logging port whose throwable parameter defaults to null, so callers may omit it.
 */
package com.meldera.core.ports

interface Logger {

    fun log(
        level: LogLevel,
        tag: String,
        msg: String,
        throwable: Throwable? = null
    )
}
