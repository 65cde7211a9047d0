package it.cydenia.sdk.data

import com.google.gson.annotations.SerializedName

/**
 * endPointID is outside the constructor, so equals ignores it and copy() recomputes it.
 */
data class PhoneCredentials(
        @SerializedName("ReservationCode")
        val reservationCode: String
) {

    // Built from a fixed prefix, the current time in seconds and the platform name
    @SerializedName("EndPointID")
    val endPointID: String = "YOUR_MCL_KEY" + System.currentTimeMillis() / 1000 + "ANDROID"
}
