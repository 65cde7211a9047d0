/*
 * Lets a host app register a mobile key by code, bring it up to date, scan for and open locks, and
 * remove the key again. Calls that take a CydeniaCallback answer through it rather than returning
 * a value, while the status queries return directly; startReader takes two listeners, one for the
 * start and one for each lock status.
 */
package it.cydenia.sdk.interfaces

import android.app.Notification
import it.cydenia.sdk.data.KeyInformationObject
import it.cydenia.sdk.enums.CydeniaLockStatus
import java.util.Date

/**
 * The mobile-key SDK as a host app sees it. Results arrive through CydeniaCallback.
 */
interface CydeniaApi {
    fun useMobileKey(mobileKeyCode: String, callback: CydeniaCallback<KeyInformationObject>)
    fun isSetupComplete(): Boolean
    fun startReader(readerStartedListener: CydeniaCallback<Boolean>, lockInRangeListener: CydeniaCallback<CydeniaLockStatus>, notification: Notification)
    fun openReader(lockOpenListener: CydeniaCallback<CydeniaLockStatus>)
    fun stopReader(readerStoppedListener: CydeniaCallback<Boolean>)
    fun terminateMobileKey(callback: CydeniaCallback<Boolean>)
    fun updateMobileKey(callback: CydeniaCallback<Boolean>)
    fun getSDKVersion(): String
    fun getLastReaderConnection(): Date?
    fun mobileKeyCount(): Int
}
