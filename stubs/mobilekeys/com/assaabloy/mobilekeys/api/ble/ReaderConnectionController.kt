/*
 * Stand-in for the door-lock vendor's BLE scanning API, which no registry serves: a plain model of
 * scanning with only the members that the library calls. readerSeen plays a reader near the phone.
 */
package com.assaabloy.mobilekeys.api.ble

import android.app.Notification
import android.content.Context

enum class RssiSensitivity { HIGH }

enum class ScanMode { OPTIMIZE_PERFORMANCE }

enum class OpeningType { PROXIMITY }

enum class OpeningStatus {
    SUCCESS,
    BLUETOOTH_COMMUNICATION_FAILED,
    TIMED_OUT,
    OUT_OF_RANGE,
    BUSY,
    MOTION_NOT_SUPPORTED,
    TAP_NOT_SUPPORTED,
    REJECTED,
    READER_ANTI_PASSBACK,
    READER_FAILURE
}

class Reader(val address: String, val isInMotionRange: Boolean)

class OpeningTriggerAction private constructor(val reader: Reader?, val openingType: OpeningType?) {
    companion object {
        @JvmStatic
        fun openReader(reader: Reader, openingType: OpeningType) = OpeningTriggerAction(reader, openingType)

        @JvmStatic
        fun noOpening() = OpeningTriggerAction(null, null)
    }
}

interface OpeningTrigger {
    fun onScanReceived(reader: Reader): OpeningTriggerAction
    fun onSessionFinished(readerAddress: String?, openingStatus: OpeningStatus?, openingType: OpeningType?)
}

/** Tapping is not modelled: by itself it opens no reader. */
open class TapOpeningTrigger(context: Context) : OpeningTrigger {
    override fun onScanReceived(reader: Reader) = OpeningTriggerAction.noOpening()
    override fun onSessionFinished(readerAddress: String?, openingStatus: OpeningStatus?, openingType: OpeningType?) {}
}

class ScanConfiguration private constructor(triggers: Array<OpeningTrigger>, lockServiceCode: Int) {
    val rootOpeningTrigger: MutableList<OpeningTrigger> = triggers.toMutableList()

    var lockServiceCodes = listOf(lockServiceCode)
        private set

    fun setLockServiceCodes(vararg codes: Int) {
        lockServiceCodes = codes.toList()
    }

    class Builder(private val triggers: Array<OpeningTrigger>, private val lockServiceCode: Int) {
        fun setRssiSensitivity(sensitivity: RssiSensitivity) = this
        fun setScanMode(mode: ScanMode) = this
        fun setConnectingToReaderStopsScanning(stops: Boolean) = this
        fun build() = ScanConfiguration(triggers, lockServiceCode)
    }
}

class ReaderConnectionController internal constructor() {
    lateinit var scanConfiguration: ScanConfiguration

    var isScanning = false
        private set

    fun startForegroundScanning(notification: Notification) {
        isScanning = true
    }

    fun stopScanning() {
        isScanning = false
    }

    /** The outside world: a reader is seen while scanning; each opening gets the lock's answer. */
    fun readerSeen(address: String, inMotionRange: Boolean, lockAnswer: OpeningStatus) {
        if (!isScanning) return
        val reader = Reader(address, inMotionRange)
        for (trigger in scanConfiguration.rootOpeningTrigger.toList()) {
            val action = trigger.onScanReceived(reader)
            if (action.reader != null) trigger.onSessionFinished(address, lockAnswer, action.openingType)
        }
    }
}
