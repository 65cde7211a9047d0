/*
 * Drives CydeniaApiImpl's registration and removal of a mobile key against a BookingBackend that
 * serves HTTP on the loopback address. Registration must return the reservation's fields as a
 * KeyInformationObject and record the phone's endpoint on the backend, and removal must clear
 * both. Each error case checks which CydeniaErrorCode reaches the callback.
 */
package it.cydenia.sdk

import booking.BookingBackend
import com.sun.net.httpserver.HttpServer
import it.cydenia.sdk.data.KeyInformationObject
import it.cydenia.sdk.enums.CydeniaErrorCode
import it.cydenia.sdk.webcalls.RetrofitClientInstance
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CydeniaApiBookingTest {
    private val backend = BookingBackend()
    private val api = CydeniaApiImpl.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        backend.addReservation("R-1001", "D-12", "2026-12-20" to "14:00", "2026-12-23" to "11:00", 7)
        // Each create in RetrofitClientInstance reads this value, so every call in the test goes
        // to this backend.
        RetrofitClientInstance.baseUrl = backend.url
    }

    @After
    fun tearDown() {
        backend.close()
        // The door-lock SDK object is one per process, so its endpoint and scanning are cleared,
        // or the next test would start already set up.
        resetDevice()
    }

    private fun register(code: String): TestCallback<KeyInformationObject> {
        val result = TestCallback<KeyInformationObject>()
        api.useMobileKey(code, result)
        result.await()
        // Credentials are stored only after a success, so waiting for them after an error would
        // just run out the five-second limit.
        if (result.value != null) api.awaitStored()
        return result
    }

    private fun terminate() = TestCallback<Boolean>().also { api.terminateMobileKey(it) }.await()

    @Test
    fun registeringAKeyGivesItsReservation() {
        val key = register("R-1001").value

        assertEquals(KeyInformationObject("D-12", "R-1001", "2026-12-20", "14:00", "2026-12-23", "11:00", 7), key)
        assertTrue(api.isSetupComplete())
        assertNotNull(backend.registeredEndpoint("R-1001"))
    }

    @Test
    fun removingAKeyUnregistersItAndClearsTheStoredData() {
        register("R-1001")

        // The backend accepts removal only if the hash matches its HMAC-SHA256 of reservation
        // code, endpoint id and company id, keyed by the endpoint id.
        assertEquals(true, terminate().value)
        assertNull(backend.registeredEndpoint("R-1001"))
        assertFalse(api.isSetupComplete())
        // The device gets an endpoint again but no registration is stored, and the second removal
        // is expected to end in INTERNAL_ERROR.
        setUpEndpoint()
        assertEquals(CydeniaErrorCode.INTERNAL_ERROR, terminate().error)
    }

    @Test
    fun registrationErrors() {
        // R-404 was never added, so the backend answers 404 and registration is expected to end in
        // NOT_CREATED.
        assertEquals(CydeniaErrorCode.NOT_CREATED, register("R-404").error)

        // The handler reads this on each request, so reassigning it below changes the next answer
        // without restarting the server.
        var answer = "Reservation confirmed"
        val notJson = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        notJson.createContext("/") { exchange ->
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        notJson.start()
        RetrofitClientInstance.baseUrl = "http://127.0.0.1:${notJson.address.port}/"
        assertEquals(CydeniaErrorCode.INVALID_CODE, register("R-1001").error)
        answer = ""
        assertEquals(CydeniaErrorCode.INVALID_CODE, register("R-1001").error)
        notJson.stop(0)

        setUpEndpoint()
        assertEquals(CydeniaErrorCode.NOT_SETUP, register("R-1001").error)
    }

    @Test
    fun removalErrors() {
        assertEquals(CydeniaErrorCode.NOT_SETUP, terminate().error)

        register("R-1001")
        // A second backend with no reservations finds no endpoint and answers the DELETE with 403,
        // giving UNREGISTER_FAILED.
        BookingBackend().use { unknowing ->
            RetrofitClientInstance.baseUrl = unknowing.url
            assertEquals(CydeniaErrorCode.UNREGISTER_FAILED, terminate().error)
        }
        // A refused removal leaves the key set up on the phone.
        assertTrue(api.isSetupComplete())
    }
}
