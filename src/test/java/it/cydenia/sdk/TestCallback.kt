/*
 * Holds helpers shared by the SDK tests. TestCallback records what a CydeniaCallback is given, and
 * await keeps Robolectric's paused main looper running until an answer arrives or ten seconds
 * pass. The top-level functions wait for stored credentials, advance looper time, and put the
 * process-wide door-lock SDK into a known endpoint state.
 */
package it.cydenia.sdk

import android.os.Looper
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import it.cydenia.sdk.enums.CydeniaErrorCode
import it.cydenia.sdk.interfaces.CydeniaCallback
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** Records what a CydeniaCallback is given; await waits for network answers on OkHttp's threads. */
class TestCallback<T> : CydeniaCallback<T> {
    /**
     * Either outcome counts this down, so await returns after the first answer of any kind.
     */
    private val latch = CountDownLatch(1)
    /**
     * Volatile because answers can be written on OkHttp's threads while the test thread reads
     * them.
     */
    @Volatile var value: T? = null
    @Volatile var error: CydeniaErrorCode? = null

    override fun success(result: T) {
        value = result
        latch.countDown()
    }

    override fun error(exception: CydeniaException) {
        error = exception.errorCode
        latch.countDown()
    }

    fun await(): TestCallback<T> {
        val end = System.currentTimeMillis() + 10_000
        // Polls in 10 ms steps and idles the main looper between them so work posted there can
        // reach the callback. After ten seconds it returns anyway, leaving value and error null.
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }
}

/** useMobileKey calls success on OkHttp's thread just before it stores the reservation and credentials. */
fun CydeniaApiImpl.awaitStored() {
    val end = System.currentTimeMillis() + 5000
    // Gives up silently after five seconds, and a null mPref counts as nothing stored.
    while (mPref?.contains("fp_credentials") != true && System.currentTimeMillis() < end) Thread.sleep(10)
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Discards both outcomes, because resetDevice unregisters even when no endpoint exists, which
 * MobileKeys reports as a failure.
 */
private object Ignore : MobileKeysCallback {
    override fun handleMobileKeysTransactionCompleted() {}
    override fun handleMobileKeysTransactionFailed(mobileKeysException: MobileKeysException?) {}
}

/** The door-lock SDK is process-wide: each test starts from a phone with no endpoint. */
fun resetDevice() = with(MobileKeysApi.getInstance()) {
    mobileKeys.unregisterEndpoint(Ignore)
    readerConnectionController.stopScanning()
}

/**
 * Sets up an endpoint directly with a fixed non-empty invitation code, so tests reach the set-up
 * state without registering through the backend.
 */
fun setUpEndpoint() =
    MobileKeysApi.getInstance().mobileKeys.endpointSetup(Ignore, "INVITATION", EndpointSetupConfiguration.Builder().build())
