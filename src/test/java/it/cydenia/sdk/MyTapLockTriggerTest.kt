/*
 * Feeds every OpeningStatus, and null, through MyTapLockTrigger.onSessionFinished and checks that
 * the listener gets one CydeniaLockStatus per call, in order. SUCCESS, TIMED_OUT, BUSY and
 * READER_FAILURE map to their own statuses, and every other status, null included, must become
 * FAILED.
 */
package it.cydenia.sdk

import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import it.cydenia.sdk.enums.CydeniaLockStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyTapLockTriggerTest {
    @Test
    fun eachOpeningStatusReachesTheListenerAsItsLockStatus() {
        val reported = mutableListOf<CydeniaLockStatus>()
        val trigger = MyTapLockTrigger(RuntimeEnvironment.getApplication(), object : MyTapLockTrigger.LockOpenListener {
            override fun lockStatus(lockOpened: CydeniaLockStatus) {
                reported += lockOpened
            }
        })
        val own = mapOf(
            OpeningStatus.SUCCESS to CydeniaLockStatus.OPENED,
            OpeningStatus.TIMED_OUT to CydeniaLockStatus.TIMED_OUT,
            OpeningStatus.BUSY to CydeniaLockStatus.BUSY,
            OpeningStatus.READER_FAILURE to CydeniaLockStatus.READER_FAILURE
        )
        // Built from values() so that every status is tried, and the trailing null covers a
        // session that ends with no status at all.
        val statuses = OpeningStatus.values().toList() + null

        statuses.forEach { trigger.onSessionFinished("00:11:22:33:44:55", it, OpeningType.PROXIMITY) }

        assertEquals(statuses.map { own[it] ?: CydeniaLockStatus.FAILED }, reported)
    }
}
