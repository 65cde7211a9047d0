/*
 * Writes SDK messages to Android's Log under one fixed tag, with each public method setting a
 * numeric level (1 info, 2 error, 3 pubnub, 4 debug). A message prints only when the core's
 * configured log level is at least that number.
 */
package com.dranebex.core.utils.log

import android.util.Log
import com.dranebex.core.DranebexCore

object KusLog : KusLogger {
    private fun kusLogMessage(level: Int, value: String, e: Exception? = null, isSafeToIgnore: Boolean = false) {
        // A higher configured level lets more through: with a core level of 2, info and error
        // messages print while levels 3 and 4 are dropped.
        if (DranebexCore.logLevel() >= level) {
            when (level) {
                1 -> { Log.i("Dranebex-v2.9.2", value) }
                2 -> {
                    // A safe-to-ignore error is logged at info priority, and its stack trace goes
                    // through kusLogDebug, so the trace appears only when the core level is 4 or
                    // more.
                    if (isSafeToIgnore) {
                        Log.i("Dranebex-v2.9.2", "$value -- safe to ignore.")
                        if (e != null) {
                            kusLogDebug(e.stackTraceToString())
                        }
                    } else {
                        Log.e("Dranebex-v2.9.2", value)
                        if (e != null) {
                            Log.e("Dranebex-v2.9.2", e.stackTraceToString())
                        }
                    }
                }
                // Levels 3 and 4, and any other level, all use debug priority.
                3 -> { Log.d("Dranebex-v2.9.2", value) }
                4 -> { Log.d("Dranebex-v2.9.2", value)}
                else -> { Log.d("Dranebex-v2.9.2", value) }
            }
        }
    }

    override fun kusLogInfo(info: String) { kusLogMessage(1, info) }
    override fun kusLogError(info: String, e: Exception?, isSafeToIgnore: Boolean) { kusLogMessage(2, info, e, isSafeToIgnore) }
    override fun kusLogPubnub(info: String) { kusLogMessage(3, info) }
    override fun kusLogDebug(info: String) { kusLogMessage(4, info) }
}
