// Stand-in for the maker's commons library (im.arena.commons), which can't be had here.
package im.arena.commons

import android.util.Log

/** Writes to the Android log under one tag; logs nothing until configured with [LogLevel.DEBUG]. */
class Logger private constructor(private val logLevel: LogLevel, private val tag: String) {

    companion object {
        @Volatile
        private var logger = Logger(LogLevel.NONE, Logger::class.java.simpleName)

        fun configure(logLevel: LogLevel, tag: String) {
            logger = Logger(logLevel, tag)
        }

        fun instance(): Logger = logger
    }

    fun debug(message: String) {
        if (logLevel == LogLevel.DEBUG) Log.d(tag, message)
    }

    fun error(throwable: Throwable, message: String) {
        if (logLevel == LogLevel.DEBUG) Log.e(tag, message, throwable)
    }
}
