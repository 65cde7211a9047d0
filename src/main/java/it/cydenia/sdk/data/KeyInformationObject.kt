/*
 * Holds the key details for one door: reservation code, check-in and check-out dates and times as
 * plain strings, and company ID, mapped to JSON keys by Gson.
 */
package it.cydenia.sdk.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java-serializable. reservationCode has no SerializedName, so Gson uses its field name as the
 * JSON key.
 */
data class KeyInformationObject(

        @SerializedName("DoorId")
        var doorID: String,

        @Expose(deserialize = false)
        var reservationCode: String,

        @SerializedName("CheckInDate")
        var checkInDate: String,

        @SerializedName("CheckInTime")
        var checkInTime: String,

        @SerializedName("CheckOutDate")
        var checkOutDate: String,

        @SerializedName("CheckOutTime")
        var checkOutTime: String,

        @SerializedName("CompanyID")
        val companyID: Int

) : Serializable
