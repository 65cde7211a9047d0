/*
 * Stand-in for the hotel booking backend, which is not to be had: a small HTTP server on 127.0.0.1
 * that serves the two calls of RetrofitClientInstance's service. It holds the reservations that its
 * user adds, registers phones to them and unregisters them. Compiled with the tests only.
 */
package booking

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BookingBackend : AutoCloseable {
    private class Booking(val fields: Map<String, Any>, val companyId: Int) {
        @Volatile var endpointId: String? = null
    }

    private val bookings = ConcurrentHashMap<String, Booking>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/phone") { exchange ->
            exchange.use {
                when (exchange.requestMethod) {
                    "POST" -> register(exchange)
                    "DELETE" -> unregister(exchange)
                    else -> exchange.sendResponseHeaders(405, -1)
                }
            }
        }
        server.start()
    }

    fun addReservation(code: String, doorId: String, checkIn: Pair<String, String>, checkOut: Pair<String, String>, companyId: Int) {
        bookings[code] = Booking(mapOf("DoorId" to doorId, "CheckInDate" to checkIn.first, "CheckInTime" to checkIn.second,
            "CheckOutDate" to checkOut.first, "CheckOutTime" to checkOut.second, "CompanyID" to companyId), companyId)
    }

    fun registeredEndpoint(code: String): String? = bookings[code]?.endpointId

    private fun register(exchange: HttpExchange) {
        val phone = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val code = phone?.get("ReservationCode")?.asString
        val booking = bookings[code] ?: return exchange.sendResponseHeaders(404, -1)
        booking.endpointId = phone["EndPointID"].asString
        val answer = booking.fields + ("reservationCode" to code!!) + ("InvitationCode" to UUID.randomUUID().toString())
        val body = Gson().toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun unregister(exchange: HttpExchange) {
        val code = exchange.requestURI.path.removePrefix("/phone/")
        val hash = exchange.requestURI.query?.removePrefix("hash=")
        val booking = bookings[code]
        val endpointId = booking?.endpointId
        if (endpointId == null || hash != hmac(code + endpointId + booking.companyId, endpointId)) {
            return exchange.sendResponseHeaders(403, -1)
        }
        booking.endpointId = null
        exchange.sendResponseHeaders(204, -1)
    }

    private fun hmac(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    override fun close() = server.stop(0)
}
