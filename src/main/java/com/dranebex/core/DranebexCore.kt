/*
 * Keeps one process-wide log level, starting at 2, which setLogLevel overwrites with any Int and
 * logLevel reads.
 */
package com.dranebex.core

/**
 * Holds the log level that KusLog writes up to: 1 info, 2 error, 3 pubnub, 4 debug.
 */
object DranebexCore {
    private var configuredLogLevel: Int = 2

    fun logLevel(): Int = configuredLogLevel

    fun setLogLevel(level: Int) {
        configuredLogLevel = level
    }
}
