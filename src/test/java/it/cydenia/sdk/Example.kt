/*
 * Runs the whole host-app flow once and prints each call's outcome, using a local BookingBackend
 * and the door-lock SDK object. The flow registers a key, updates it, starts, opens and stops the
 * reader, reads the version, and removes the key. It then lists the React package's modules and
 * logs at level 2. The helpers in TestCallback.kt do the waiting: await for network answers and
 * idleFor for time on the main looper.
 */
package it.cydenia.sdk

import android.app.Notification
import booking.BookingBackend
import co.melrevio.rnkustomersdk.DranebexSDKPackage
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.dranebex.core.DranebexCore
import com.dranebex.core.utils.log.KusLog
import com.facebook.react.bridge.BridgeReactContext
import it.cydenia.sdk.data.KeyInformationObject
import it.cydenia.sdk.enums.CydeniaLockStatus
import it.cydenia.sdk.webcalls.RetrofitClientInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The host app's part, printed job by job: mvn -B -ntp test -Dtest=Example
 * (its name keeps it out of the default test run).
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The error is checked first, so a callback that got both a value and an error prints the
     * error, and one with neither prints no answer.
     */
    private fun <T> show(job: String, callback: TestCallback<T>) = println("$job: " + when {
        callback.error != null -> "error ${callback.error}"
        callback.value != null -> "success ${callback.value}"
        else -> "no answer"
    })

    /**
     * use stops the backend's HTTP server when run returns or throws.
     */
    @Test
    fun run() = BookingBackend().use { backend ->
        val app = RuntimeEnvironment.getApplication()
        // Sets the versionName that getSDKVersion prints further down.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.0"
        backend.addReservation("R-1001", "D-12", "2026-12-20" to "14:00", "2026-12-23" to "11:00", 7)
        // Must be set before useMobileKey, because each Retrofit call is built from baseUrl at the
        // moment it is made.
        RetrofitClientInstance.baseUrl = backend.url
        val device = MobileKeysApi.getInstance()

        val api = CydeniaApiImpl.getInstance(app)
        println("isSetupComplete: ${api.isSetupComplete()}")
        show("useMobileKey", TestCallback<KeyInformationObject>().also { api.useMobileKey("R-1001", it) }.await())
        // Success fires just before the credentials are written, so without this wait the next
        // isSetupComplete could still read false.
        api.awaitStored()
        println("isSetupComplete: ${api.isSetupComplete()}")

        // Issued before the update, so the key can be delivered during the three seconds idled
        // below.
        device.mobileKeys.issueMobileKey("a:0x1F:b")
        val updated = TestCallback<Boolean>().also { api.updateMobileKey(it) }
        idleFor(3000)
        show("updateMobileKey", updated)
        println("mobileKeyCount: ${api.mobileKeyCount()}")

        val started = TestCallback<Boolean>()
        val lockStatus = TestCallback<CydeniaLockStatus>()
        api.startReader(started, lockStatus, Notification())
        idleFor(1000)
        show("startReader", started)
        // This reader is out of motion range, so the lock status should still show no answer.
        device.readerConnectionController.readerSeen("00:11:22:33:44:55", false, OpeningStatus.SUCCESS)
        show("reader out of motion range, lock status", lockStatus)
        println("getLastReaderConnection: ${api.getLastReaderConnection()}")
        // In motion range with a SUCCESS answer, the status should become OPENED and a connection
        // time should appear.
        device.readerConnectionController.readerSeen("00:11:22:33:44:66", true, OpeningStatus.SUCCESS)
        show("reader in motion range, lock status", lockStatus)
        println("getLastReaderConnection: ${api.getLastReaderConnection()}")
        val stopped = TestCallback<Boolean>().also { api.stopReader(it) }
        idleFor(13_000)
        show("stopReader", stopped)

        println("getSDKVersion: ${api.getSDKVersion()}")
        show("terminateMobileKey", TestCallback<Boolean>().also { api.terminateMobileKey(it) }.await())
        println("isSetupComplete: ${api.isSetupComplete()}")

        val reactContext = BridgeReactContext(app)
        println("React modules: ${DranebexSDKPackage().createNativeModules(reactContext).map { it.name }}")
        println("React view managers: ${DranebexSDKPackage().createViewManagers(reactContext).size}")

        // At level 2 only info and error calls are written, so scan tick should be missing from
        // the printed list.
        DranebexCore.setLogLevel(2)
        KusLog.kusLogInfo("key ready")
        KusLog.kusLogError("door busy", null, false)
        KusLog.kusLogDebug("scan tick")
        println("KusLog at level 2 wrote: " + ShadowLog.getLogsForTag("Dranebex-v2.9.2").map { it.msg })
    }
}
