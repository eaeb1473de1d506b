/*
 * Forwards each log call to android.util.Log at the matching priority, passing the throwable
 * along.
 */
package com.meldera.android.util

import android.util.Log
import com.meldera.core.ports.LogLevel
import com.meldera.core.ports.Logger

class AndroidLogger : Logger {
    override fun log(level: LogLevel, tag: String, msg: String, throwable: Throwable?) {
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, msg, throwable)
            LogLevel.DEBUG -> Log.d(tag, msg, throwable)
            LogLevel.INFO -> Log.i(tag, msg, throwable)
            LogLevel.WARN -> Log.w(tag, msg, throwable)
            // Log.w and Log.e accept a null throwable and then log the message alone.
            LogLevel.ERROR -> Log.e(tag, msg, throwable)
        }
    }
}
