/*
 * Tap-opening trigger that asks the BLE library to open a reader by proximity when the reader is
 * in motion range. It then turns the library's finished-session result into a CydeniaLockStatus
 * for a listener. The listener given to the constructor must be non-null before any session
 * finishes, since every branch dereferences it with !!.
 */
package it.cydenia.sdk

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import it.cydenia.sdk.enums.CydeniaLockStatus

class MyTapLockTrigger : TapOpeningTrigger {

    private var mListener: LockOpenListener?

    constructor(context: Context, listener: LockOpenListener?) : super(context) {
        mListener = listener
    }

    override fun onScanReceived(reader: Reader): OpeningTriggerAction {
        // Readers outside motion range get noOpening, so a scan alone never starts an opening for
        // them.
        return if (reader.isInMotionRange) {
            OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY)
        } else OpeningTriggerAction.noOpening()
    }

    // Session finished callback implementation
    override fun onSessionFinished(readerAddress: String?, openingStatus: OpeningStatus?, openingType: OpeningType?) {
        // Only SUCCESS maps to OPENED. TIMED_OUT, BUSY and READER_FAILURE keep statuses of their
        // own. Out-of-range, unsupported, rejected and anti-passback outcomes, a null status and
        // any other value all become FAILED.
        when (openingStatus) {
            OpeningStatus.SUCCESS -> mListener!!.lockStatus(CydeniaLockStatus.OPENED)
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
            OpeningStatus.TIMED_OUT -> mListener!!.lockStatus(CydeniaLockStatus.TIMED_OUT)
            OpeningStatus.OUT_OF_RANGE -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
            OpeningStatus.BUSY -> mListener!!.lockStatus(CydeniaLockStatus.BUSY)
            OpeningStatus.MOTION_NOT_SUPPORTED -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
            OpeningStatus.TAP_NOT_SUPPORTED -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
            OpeningStatus.REJECTED -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
            OpeningStatus.READER_ANTI_PASSBACK -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
            OpeningStatus.READER_FAILURE -> mListener!!.lockStatus(CydeniaLockStatus.READER_FAILURE)
            else -> mListener!!.lockStatus(CydeniaLockStatus.FAILED)
        }
    }

    /**
     * Callers implement this to receive one status per finished session.
     */
    interface LockOpenListener {
        fun lockStatus(lockOpened: CydeniaLockStatus)
    }
}
