/*
 * Checks CydeniaApiImpl against the process-wide door-lock SDK object from
 * MobileKeysApi.getInstance. The test feeds it keys through issueMobileKey and readers through
 * readerSeen, and moves time on Robolectric's paused main looper with idleFor. It covers one-time
 * SDK initialisation, the retrying key update and its failures, scanning and opening readers in
 * motion range, and the version taken from the host package.
 */
package it.cydenia.sdk

import android.app.Notification
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import it.cydenia.sdk.enums.CydeniaErrorCode
import it.cydenia.sdk.enums.CydeniaLockStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CydeniaApiImplTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The assertions below show that CydeniaApiImpl configures this same instance.
     */
    private val device = MobileKeysApi.getInstance()

    @After
    fun tearDown() = resetDevice()

    @Test
    fun startInitializesTheDoorLockSdkOnceAndReportsAFreshPhone() {
        val api = CydeniaApiImpl.getInstance(context)
        val scanConfiguration = device.readerConnectionController.scanConfiguration

        assertTrue(device.isInitialized)
        assertTrue(scanConfiguration.rootOpeningTrigger[0] is TapOpeningTrigger)
        // Before any key is read, the scan configuration carries the single lock service code 1.
        assertEquals(1, scanConfiguration.lockServiceCodes[0])
        // A second getInstance must not reconfigure the SDK: the same scan configuration object is
        // still installed.
        CydeniaApiImpl.getInstance(context)
        assertSame(scanConfiguration, device.readerConnectionController.scanConfiguration)
        assertNotNull(api.mPref)
        assertFalse(api.isSetupComplete())
        assertEquals(0, api.mobileKeyCount())
    }

    @Test
    fun updateRetriesUntilAKeyIsDeliveredThenSetsTheLockServiceCodes() {
        val api = CydeniaApiImpl.getInstance(context)
        setUpEndpoint()
        val result = TestCallback<Boolean>()

        api.updateMobileKey(result)
        // With no key delivered after three seconds, the update must still be pending, with
        // neither a success nor an error.
        idleFor(3000)
        assertNull(result.value)
        // From now on the next endpointUpdate delivers this key, so a later retry of the update
        // can succeed.
        device.mobileKeys.issueMobileKey("a:0x1F:b")
        idleFor(3000)

        assertEquals(true, result.value)
        // Once the key has arrived, the codes are expected to be 1 and 9, replacing the single
        // initial 1.
        assertEquals(listOf(1, 9), device.readerConnectionController.scanConfiguration.lockServiceCodes)
        assertEquals(1, api.mobileKeyCount())
        // The flag is cleared on success, so a later update is not refused as already running.
        assertFalse(api.updateRunning)
    }

    @Test
    fun updateErrors() {
        val api = CydeniaApiImpl.getInstance(context)
        val notSetUp = TestCallback<Boolean>()
        // With no endpoint on the device, the update is answered with NOT_SETUP before any looper
        // time passes.
        api.updateMobileKey(notSetUp)
        assertEquals(CydeniaErrorCode.NOT_SETUP, notSetUp.error)

        setUpEndpoint()
        val first = TestCallback<Boolean>()
        val second = TestCallback<Boolean>()
        // The second call comes while the first is still pending and is refused with
        // UPDATE_ALREADY_RUNNING.
        api.updateMobileKey(first)
        api.updateMobileKey(second)
        assertEquals(CydeniaErrorCode.UPDATE_ALREADY_RUNNING, second.error)

        // With no key ever issued, the update has not given up after 30 seconds but has failed
        // with UPDATE_FAILED by 33.
        idleFor(30_000)
        assertNull(first.error)
        idleFor(3000)
        assertEquals(CydeniaErrorCode.UPDATE_FAILED, first.error)
        assertFalse(api.updateRunning)

        // Keys whose labels the update cannot use also end in UPDATE_FAILED and release
        // updateRunning; the device is reset and set up again for each, so only that label is
        // issued.
        for (label in listOf("key", "a:b:c")) {
            resetDevice()
            setUpEndpoint()
            device.mobileKeys.issueMobileKey(label)
            val unreadable = TestCallback<Boolean>()
            api.updateMobileKey(unreadable)
            idleFor(3000)
            assertEquals(CydeniaErrorCode.UPDATE_FAILED, unreadable.error)
            assertFalse(api.updateRunning)
        }
    }

    @Test
    fun readerOpensReadersInMotionRangeUntilStopped() {
        val api = CydeniaApiImpl.getInstance(context)
        val controller = device.readerConnectionController
        val started = TestCallback<Boolean>()
        val lockStatus = TestCallback<CydeniaLockStatus>()

        // Starting is expected to report true within one second of looper time and leave the
        // controller scanning.
        api.startReader(started, lockStatus, Notification())
        idleFor(1000)
        assertEquals(true, started.value)
        assertTrue(controller.isScanning)

        // A reader outside motion range triggers no opening, so there is neither a lock status nor
        // a last connection time.
        controller.readerSeen("00:11:22:33:44:55", false, OpeningStatus.SUCCESS)
        assertNull(lockStatus.value)
        assertNull(api.getLastReaderConnection())
        // In motion range, with the lock answering SUCCESS, the listener gets OPENED and a
        // connection time is recorded.
        controller.readerSeen("00:11:22:33:44:66", true, OpeningStatus.SUCCESS)
        assertEquals(CydeniaLockStatus.OPENED, lockStatus.value)
        assertNotNull(api.getLastReaderConnection())

        val stopped = TestCallback<Boolean>()
        api.stopReader(stopped)
        // Stopping must report true within 13 seconds, end scanning, and leave no MyTapLockTrigger
        // among the root triggers.
        idleFor(13_000)
        assertEquals(true, stopped.value)
        assertFalse(controller.isScanning)
        assertTrue(controller.scanConfiguration.rootOpeningTrigger.none { it is MyTapLockTrigger })
    }

    @Test
    fun stopReaderBeforeStartReaderIsAnInternalError() {
        val stopped = TestCallback<Boolean>()
        CydeniaApiImpl.getInstance(context).stopReader(stopped)
        assertEquals(CydeniaErrorCode.INTERNAL_ERROR, stopped.error)
    }

    @Test
    fun sdkVersionIsTheHostPackagesVersionName() {
        // Robolectric's package manager lets the test set the host package's versionName, which
        // getSDKVersion is expected to return.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.2.0"
        assertEquals("4.2.0", CydeniaApiImpl.getInstance(context).getSDKVersion())
    }
}
