/*
 * A fresh Retrofit client is built on every read of create, so a new baseUrl applies to the next
 * call without any restart. Its service posts phone credentials to register a phone with a
 * reservation and deletes that registration by reservation code plus a hash query parameter.
 */
package it.cydenia.sdk.webcalls

import it.cydenia.sdk.data.PhoneCredentials
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The booking backend's two calls. The host app sets baseUrl before the first call.
 */
object RetrofitClientInstance {

    var baseUrl: String = "https://YOUR_BOOKING_BACKEND_URL/"

    // The answer to registerPhone is read as a plain String, so scalars comes before Gson.
    val create: BookingService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BookingService::class.java)

    interface BookingService {
        @POST("phone")
        fun registerPhone(@Body credentials: PhoneCredentials): Call<String?>

        // Sends DELETE phone/{code}?hash=..., with the reservation code as the path segment, which
        // Retrofit URL-encodes.
        @DELETE("phone/{reservationCode}")
        fun unregisterPhone(@Path("reservationCode") reservationCode: String, @Query("hash") hash: String): Call<Void?>
    }
}
