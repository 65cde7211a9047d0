/*
 * Checks KusLog against the level held in DranebexCore by reading back what Robolectric's
 * ShadowLog captured under the SDK's tag. A level of n must write exactly the first n of the info,
 * error, pubnub and debug calls, the last two at Android's DEBUG priority. A cause is logged as
 * its stack trace; a safe-to-ignore error goes out at INFO with a suffix, with no trace at level 2
 * and a DEBUG trace at level 4.
 */
package com.dranebex.core.utils.log

import android.util.Log
import com.dranebex.core.DranebexCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KusLogTest {
    /**
     * Clears the captured entries, so each assertion sees only the writes made since the previous
     * call.
     */
    private fun written(): List<Pair<Int, String>> {
        val items = ShadowLog.getLogsForTag("Dranebex-v2.9.2").map { it.type to it.msg }
        ShadowLog.clear()
        return items
    }

    @Test
    fun writesOnlyTheLevelsAtOrBelowTheConfiguredOne() {
        val all = listOf(Log.INFO to "info", Log.ERROR to "error", Log.DEBUG to "pubnub", Log.DEBUG to "debug")
        for (level in 0..4) {
            DranebexCore.setLogLevel(level)
            KusLog.kusLogInfo("info")
            KusLog.kusLogError("error", null, false)
            KusLog.kusLogPubnub("pubnub")
            KusLog.kusLogDebug("debug")
            assertEquals(all.take(level), written())
        }
    }

    @Test
    fun errorsWithACause() {
        val cause = IllegalStateException("lock busy")
        // Set here because DranebexCore is process-wide and the other test may leave the level at
        // 4.
        DranebexCore.setLogLevel(2)
        KusLog.kusLogError("failed", cause, false)
        assertEquals(listOf(Log.ERROR to "failed", Log.ERROR to cause.stackTraceToString()), written())

        KusLog.kusLogError("failed", cause, true)
        assertEquals(listOf(Log.INFO to "failed -- safe to ignore."), written())

        DranebexCore.setLogLevel(4)
        KusLog.kusLogError("failed", cause, true)
        val items = written()
        assertEquals(Log.INFO to "failed -- safe to ignore.", items[0])
        assertTrue(items[1].first == Log.DEBUG && items[1].second.startsWith("java.lang.IllegalStateException: lock busy"))
    }
}
