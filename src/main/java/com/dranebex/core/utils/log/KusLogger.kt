/*
 * One logging method per level; errors optionally carry a cause and a safe-to-ignore flag.
 */
package com.dranebex.core.utils.log

interface KusLogger {
    fun kusLogInfo(info: String)
    fun kusLogError(info: String, e: Exception? = null, isSafeToIgnore: Boolean = false)
    fun kusLogPubnub(info: String)
    fun kusLogDebug(info: String)
}
