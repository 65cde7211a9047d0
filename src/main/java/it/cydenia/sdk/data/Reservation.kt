/*
 * Models a reservation mapped to JSON by Gson, with door, invitation code, stay dates and times,
 * and company. convert turns it into a KeyInformationObject, which has every field here except
 * invitationCode.
 */
package it.cydenia.sdk.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Reservation(

        @SerializedName("DoorId")
        var doorID: String,

        @SerializedName("InvitationCode")
        val invitationCode: String,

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

) : Serializable {
        /**
         * Builds a new KeyInformationObject from the current field values, leaving out
         * invitationCode. Reassigning a var on either object later does not change the other.
         */
        fun convert(): KeyInformationObject {

                return KeyInformationObject(
                        doorID = doorID,
                        reservationCode = reservationCode,
                        checkInDate = checkInDate,
                        checkInTime = checkInTime,
                        checkOutDate = checkOutDate,
                        checkOutTime = checkOutTime,
                        companyID = companyID
                )

        }
}
