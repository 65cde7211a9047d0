/*
 * Wraps the Mobile Keys API for one app. The constructor initializes that API with a tap-triggered
 * BLE scan setup, and the public calls then run a key's lifecycle. useMobileKey registers the
 * phone with the backend over Retrofit, turns the JSON reply into a Reservation, runs endpoint
 * setup with its invitation code, and saves the reservation and credentials as JSON in shared
 * preferences. updateMobileKey polls endpoint updates on a timer until a key appears, startReader
 * and stopReader add and remove a lock trigger around foreground scanning, and terminateMobileKey
 * reads the saved JSON back to sign an unregister request. Results reach callers only through
 * CydeniaCallback success or error, mostly from asynchronous callbacks.
 */
package it.cydenia.sdk

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import it.cydenia.sdk.data.KeyInformationObject
import it.cydenia.sdk.data.PhoneCredentials
import it.cydenia.sdk.data.Reservation
import it.cydenia.sdk.enums.CydeniaErrorCode
import it.cydenia.sdk.enums.CydeniaLockStatus
import it.cydenia.sdk.interfaces.CydeniaApi
import it.cydenia.sdk.interfaces.CydeniaCallback
import it.cydenia.sdk.webcalls.RetrofitClientInstance
import java.util.Calendar
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor is private, so instances come from getInstance. Building one runs init, which
 * can throw IllegalStateException.
 */
class CydeniaApiImpl private constructor(
    private val context: Context
) :
    CydeniaApi {
    /**
     * Set from the backend reply in useMobileKey and handed to the caller once endpoint setup
     * completes. It stays null if the reply parsed to null.
     */
    internal var keyInformationObject: KeyInformationObject? = null
    /**
     * Time of the latest lock status reported through the trigger. It is null until startReader's
     * trigger first fires, and getLastReaderConnection returns it as is.
     */
    private var lastReaderConnection: Date? = null
    /**
     * Declared above init, so it already holds the API instance when init calls initialize on it.
     * Being internal, code in the same module can replace it.
     */
    internal var mobileKeysFactory: MobileKeysApi = MobileKeysApi.getInstance()
    private lateinit var callback: CydeniaCallback<KeyInformationObject>
    /**
     * Set by startReader and removed again by the next startReader or by stopReader. Reading it
     * before the first startReader throws, which stopReader turns into INTERNAL_ERROR.
     */
    private lateinit var trigger: MyTapLockTrigger
    /**
     * Milliseconds doUpdate waits before each attempt, the first one included.
     */
    private var delay: Long = 3000
    /**
     * Counts 0 to 9 each call endpointUpdate, and count 10 ends the chain with UPDATE_FAILED, so
     * at most ten attempts are made.
     */
    private var maxUpdateCount: Int = 10
    /**
     * True while a doUpdate chain is pending. Each end that doUpdate handles sets it back to
     * false, and updateMobileKey refuses a second run while it is true.
     */
    internal var updateRunning: Boolean = false
    /**
     * Opened in init. It holds the reservation and credentials JSON written by useMobileKey, which
     * terminateMobileKey reads and then removes.
     */
    internal var mPref: SharedPreferences? = null

    companion object {

        private const val AAMK_APP_ID = "YOUR_AAMK_APP_ID"
        private const val AAMK_APP_ID_DESCRIPTION = "HOTELAPP v1.0"
        /**
         * Lock service code given to the scan configuration in init, and again as the first code
         * in setUUID.
         */
        private const val AAMK_LOCK_SERVICE_CODE = 1

        private const val PREFS_NAME = "fp_pref_file"
        /**
         * Key for the Reservation JSON, whose reservationCode is the code the caller passed to
         * useMobileKey.
         */
        private const val PREFS_PROP_RESERVATION = "fp_reservation"
        /**
         * Key for the PhoneCredentials JSON built from that same code.
         */
        private const val PREFS_PROP_CREDENTIALS = "fp_credentials"

        /**
         * Each call constructs a new instance, so init runs again. initialize is skipped when
         * mobileKeysFactory already reports itself initialized.
         */
        fun getInstance(context: Context): CydeniaApiImpl {
            return CydeniaApiImpl(context)
        }
    }

    init {

        // Scan setup with a single TapOpeningTrigger under the lock service code, high RSSI
        // sensitivity and performance scan mode. Scanning continues while a reader connection is
        // being made.
        val scanConfiguration =
            ScanConfiguration.Builder(
                arrayOf<OpeningTrigger>(
                    TapOpeningTrigger(context)
                ), AAMK_LOCK_SERVICE_CODE
            )
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setConnectingToReaderStopsScanning(false)
                .build()
        // Application id and description go into the configuration that initialize receives below.
        val config = ApiConfiguration.Builder()
            .setApplicationId(AAMK_APP_ID)
            .setApplicationDescription(AAMK_APP_ID_DESCRIPTION)
            .build()
        // The second check throws IllegalStateException if initialization did not take, so no
        // instance is returned with an uninitialized API.
        if (!mobileKeysFactory.isInitialized) {
            mobileKeysFactory.initialize(context, config, scanConfiguration)
        }
        if (!mobileKeysFactory.isInitialized) {
            Log.e("HOTELAPP", "NOT INITIALIZED")
            throw IllegalStateException()
        }
        Log.d("HOTELAPP", "INITIALIZED")
        // Both stored JSON entries live in this file.
        mPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Sets up the endpoint only when none exists yet. If setup is already complete, it reports
     * NOT_SETUP at once and makes no network call. The chain is registerPhone, JSON parse,
     * endpointSetup, then saving to preferences, and each failing step ends in callback.error. An
     * HTTP error or network failure gives NOT_CREATED, an empty body or malformed JSON gives
     * INVALID_CODE, and a failed setup gives NOT_CREATED with the Mobile Keys exception attached.
     */
    override fun useMobileKey(mobileKeyCode: String, callback: CydeniaCallback<KeyInformationObject>) {

        Log.d("HOTELAPP", "useMobileKey called")
        this.callback = callback

        if (!mobileKeysFactory.mobileKeys.isEndpointSetupComplete) {
            // Built from the caller's code. The same object is later stored as JSON for
            // terminateMobileKey.
            val credentials = PhoneCredentials(mobileKeyCode)
            RetrofitClientInstance.create
                .registerPhone(
                    credentials
                ).enqueue(
                    object : Callback<String?> {
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            if (response.isSuccessful) {
                                Log.d("HOTELAPP", "useMobileKey:success")
                                val responseString = response.body()
                                if (responseString != null && responseString.isNotEmpty()) {
                                    // Only JsonSyntaxException is caught around parsing and
                                    // starting setup. The setup callbacks run later and report
                                    // through their own branches.
                                    try {
                                        val reservation = Gson().fromJson(
                                            responseString,
                                            Reservation::class.java
                                        )
                                        if (reservation != null) {
                                            // Stamped before the reservation is saved, so the
                                            // stored JSON carries the caller's code, which
                                            // terminateMobileKey feeds into the hash.
                                            reservation.reservationCode = mobileKeyCode
                                        }
                                        // Cached in the field so the setup callback below can pass
                                        // it on.
                                        keyInformationObject = reservation?.convert()

                                        // The invitation code from the backend reply drives the
                                        // endpoint setup. Nothing is saved until setup completes.
                                        mobileKeysFactory.mobileKeys.endpointSetup(
                                            object : MobileKeysCallback {
                                                override fun handleMobileKeysTransactionCompleted() {
                                                    Log.d(
                                                        "HOTELAPP",
                                                        "useMobileKey:handleMobileKeysTransactionCompleted"
                                                    )
                                                    // If the reply parsed to null, keyInformationObject
                                                    // stays null, and this completion calls neither
                                                    // success nor error.
                                                    if (keyInformationObject != null) {
                                                        callback.success(keyInformationObject!!)

                                                        // apply updates the in-memory preferences at once
                                                        // and writes to disk in the background. Success has
                                                        // already been delivered by then.
                                                        if (mPref != null) {
                                                            mPref!!
                                                                .edit()
                                                                .putString(
                                                                    PREFS_PROP_RESERVATION,
                                                                    Gson().toJson(reservation)
                                                                )
                                                                .putString(
                                                                    PREFS_PROP_CREDENTIALS,
                                                                    Gson().toJson(credentials)
                                                                )
                                                                .apply()
                                                        }
                                                    }
                                                }

                                                override fun handleMobileKeysTransactionFailed(
                                                    mobileKeysException: MobileKeysException?
                                                ) {
                                                    Log.e(
                                                        "HOTELAPP",
                                                        "useMobileKey:handleMobileKeysTransactionFailed",
                                                        mobileKeysException
                                                    )
                                                    callback.error(
                                                        CydeniaException(
                                                            CydeniaErrorCode.NOT_CREATED,
                                                            mobileKeysException
                                                        )
                                                    )
                                                }
                                            },
                                            reservation?.invitationCode,
                                            EndpointSetupConfiguration.Builder().build()
                                        )
                                    } catch (ex: JsonSyntaxException) {
                                        // Malformed JSON in the body is reported as an invalid
                                        // code.
                                        callback.error(
                                            CydeniaException(
                                                CydeniaErrorCode.INVALID_CODE
                                            )
                                        )
                                    }
                                } else {
                                    // An empty body holds no reservation either.
                                    callback.error(
                                        CydeniaException(
                                            CydeniaErrorCode.INVALID_CODE
                                        )
                                    )
                                }

                            } else {
                                Log.d("HOTELAPP", "useMobileKey:no_success")
                                callback.error(
                                    CydeniaException(
                                        CydeniaErrorCode.NOT_CREATED
                                    )
                                )
                            }
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            Log.e("HOTELAPP", "useMobileKey:failed")
                            callback.error(
                                CydeniaException(
                                    CydeniaErrorCode.NOT_CREATED,
                                    t
                                )
                            )
                        }

                    }
                )
        } else {
            Log.e("HOTELAPP", "useMobileKey:endpoint already setup")
            callback.error(CydeniaException(CydeniaErrorCode.NOT_SETUP))
        }
    }

    /**
     * Reads the live endpoint flag that useMobileKey, terminateMobileKey, updateMobileKey and
     * mobileKeyCount also check before acting.
     */
    override fun isSetupComplete(): Boolean {
        return mobileKeysFactory.mobileKeys.isEndpointSetupComplete
    }

    /**
     * Swaps in a fresh trigger that forwards each lock status to lockInRangeListener and stamps
     * lastReaderConnection, then starts foreground scanning with the caller's notification. The
     * started signal is posted 1000 ms later rather than returned, and any exception along the way
     * is reported as INTERNAL_ERROR instead.
     */
    override fun startReader(readerStartedListener: CydeniaCallback<Boolean>, lockInRangeListener: CydeniaCallback<CydeniaLockStatus>, notification: Notification) {
        Log.d("HOTELAPP", "startReader called")
        try {
            // A trigger left by an earlier startReader is removed, so only the new listener fires.
            if (this::trigger.isInitialized) {
                mobileKeysFactory.readerConnectionController.scanConfiguration.rootOpeningTrigger.remove(
                    trigger
                )
            }
            trigger = MyTapLockTrigger(
                context,
                object : MyTapLockTrigger.LockOpenListener {
                    override fun lockStatus(lockOpened: CydeniaLockStatus) {
                        // Stamped before the listener runs, so getLastReaderConnection already
                        // shows this status's time inside the callback.
                        lastReaderConnection = Calendar.getInstance().time
                        lockInRangeListener.success(lockOpened)
                    }
                }
            )

            mobileKeysFactory.readerConnectionController.scanConfiguration.rootOpeningTrigger.add(
                trigger
            )

            mobileKeysFactory.readerConnectionController.startForegroundScanning(notification)

            // Posted on the main looper, so success arrives on the main thread whatever thread
            // called startReader.
            Handler(Looper.getMainLooper()).postDelayed({
                readerStartedListener.success(true)
            }, 1000)

        } catch (ex: Exception) {
            readerStartedListener.error(
                CydeniaException(
                    CydeniaErrorCode.INTERNAL_ERROR,
                    ex
                )
            )
        }
    }

    override fun openReader(lockOpenListener: CydeniaCallback<CydeniaLockStatus>) {
        Log.d("HOTELAPP", "openReader called")
    }

    /**
     * Removes the trigger added by startReader and stops scanning, then posts success to the main
     * looper 13000 ms later. If startReader never ran, reading trigger throws, and the catch
     * reports INTERNAL_ERROR before scanning is stopped.
     */
    override fun stopReader(readerStoppedListener: CydeniaCallback<Boolean>) {
        Log.d("HOTELAPP", "stopReader called")
        try {
            mobileKeysFactory.readerConnectionController.scanConfiguration.rootOpeningTrigger.remove(
                trigger
            )
            mobileKeysFactory.readerConnectionController.stopScanning()
            Handler(Looper.getMainLooper()).postDelayed({
                readerStoppedListener.success(true)
            }, 13000)

        } catch (ex: Exception) {
            readerStoppedListener.error(
                CydeniaException(
                    CydeniaErrorCode.INTERNAL_ERROR,
                    ex
                )
            )
        }
    }

    /**
     * Needs a set-up endpoint and the JSON saved by useMobileKey. Gson parses a missing or empty
     * entry to null, which ends in INTERNAL_ERROR. The backend is told first, with the request
     * signed by getHash. The Mobile Keys endpoint is unregistered only after the backend answers
     * with success, and the saved entries are cleared only after that also completes.
     */
    override fun terminateMobileKey(callback: CydeniaCallback<Boolean>) {
        Log.d("HOTELAPP", "terminateMobileKey called")
        if (mobileKeysFactory.mobileKeys.isEndpointSetupComplete) {

            val responseReservationString = mPref?.getString(PREFS_PROP_RESERVATION, "")
            val credentialsString = mPref?.getString(PREFS_PROP_CREDENTIALS, "")

            val responseReservation =
                Gson().fromJson(responseReservationString, Reservation::class.java)
            val credentials =
                Gson().fromJson(credentialsString, PhoneCredentials::class.java)

            if (responseReservation == null || credentials == null) {
                callback.error(
                    CydeniaException(
                        CydeniaErrorCode.INTERNAL_ERROR
                    )
                )
                return
            }


            val hash = getHash(
                responseReservation.reservationCode,
                credentials.endPointID,
                responseReservation.companyID
            )
            RetrofitClientInstance.create.unregisterPhone(
                credentials.reservationCode,
                hash
            )
                .enqueue(
                    object : Callback<Void?> {
                        override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                            if (response.isSuccessful) {
                                mobileKeysFactory.mobileKeys.unregisterEndpoint(
                                    object : MobileKeysCallback {
                                        override fun handleMobileKeysTransactionCompleted() {
                                            Log.d(
                                                "HOTELAPP",
                                                "terminateMobileKey:handleMobileKeysTransactionCompleted"
                                            )
                                            // mPref is assigned in init, so the non-null assertion
                                            // holds here.
                                            mPref!!
                                                .edit()
                                                .remove(PREFS_PROP_RESERVATION)
                                                .remove(PREFS_PROP_CREDENTIALS)
                                                .apply()
                                            callback.success(true)
                                        }

                                        override fun handleMobileKeysTransactionFailed(
                                            exception: MobileKeysException?
                                        ) {
                                            Log.e(
                                                "HOTELAPP",
                                                "terminateMobileKey:handleMobileKeysTransactionFailed",
                                                exception
                                            )
                                            // Only the cause of the Mobile Keys exception is
                                            // attached, so the attached throwable may be null.
                                            callback.error(
                                                CydeniaException(
                                                    CydeniaErrorCode.UNREGISTER_FAILED,
                                                    if (null != exception) exception.cause else null
                                                )
                                            )
                                        }
                                    }
                                )
                            } else {
                                // A backend refusal or a network failure leaves the endpoint and
                                // the saved entries as they were.
                                callback.error(
                                    CydeniaException(
                                        CydeniaErrorCode.UNREGISTER_FAILED
                                    )
                                )
                            }
                        }

                        override fun onFailure(call: Call<Void?>, t: Throwable) {
                            callback.error(
                                CydeniaException(
                                    CydeniaErrorCode.UNREGISTER_FAILED
                                )
                            )
                        }
                    }
                )
        } else {
            Log.e("HOTELAPP", "terminateMobileKey:endpoint not setup")
            callback.error(CydeniaException(CydeniaErrorCode.NOT_SETUP))
        }
    }

    /**
     * Starts one doUpdate chain at count 0 when the endpoint is set up. A call made while a chain
     * runs gets UPDATE_ALREADY_RUNNING and leaves the running chain alone.
     */
    override fun updateMobileKey(callback: CydeniaCallback<Boolean>) {
        Log.d("HOTELAPP", "updateMobileKey called")
        if (!updateRunning) {
            if (mobileKeysFactory.mobileKeys.isEndpointSetupComplete) {
                updateRunning = true
                doUpdate(0, callback)
            } else {
                callback.error(CydeniaException(CydeniaErrorCode.NOT_SETUP))
                updateRunning = false
            }
        } else {
            callback.error(CydeniaException(CydeniaErrorCode.UPDATE_ALREADY_RUNNING))
        }

    }

    override fun getSDKVersion(): String {
        return getAppVersion(context)
    }

    override fun getLastReaderConnection(): Date? {
        return lastReaderConnection
    }

    /**
     * Each step waits delay milliseconds, then calls endpointUpdate. It retries with count + 1
     * when the update fails or yields no keys. With 3000 ms and a limit of 10, the chain gives up
     * on the eleventh timer, at least 33 seconds after it started. The no-argument Handler binds
     * to the calling thread's Looper, so the chain must start on a thread that has one.
     */
    internal fun doUpdate(currentCount: Int, callback: CydeniaCallback<Boolean>) {
        Handler().postDelayed({
            if (currentCount < maxUpdateCount) {
                mobileKeysFactory.mobileKeys.endpointUpdate(object : MobileKeysCallback {
                    override fun handleMobileKeysTransactionCompleted() {
                        Log.d("HOTELAPP", "doUpdate:handleMobileKeysTransactionCompleted")
                        try {
                            // Only the first listed key's label is read. An empty list counts as
                            // not ready yet, and the step is retried.
                            if (mobileKeysFactory.mobileKeys.listMobileKeys().isNotEmpty()) {
                                val label = mobileKeysFactory.mobileKeys.listMobileKeys()[0].label
                                Log.d("HOTELAPP", "Label: $label")
                                // The first key's label is read as colon-separated fields,
                                // trailing empty fields dropped. At least three fields are
                                // expected; a label that can't be read ends the chain with
                                // UPDATE_FAILED.
                                val data: Array<String> = label.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                for (s in data) {
                                    Log.d("HOTELAPP", "data:$s")
                                }
                                //parse the uuid value
                                val uuid = Integer.decode(data[1])
                                val method = data[2]
                                // For a label "k:0x1F:m", data is ["k", "0x1F", "m"].
                                // Integer.decode also accepts 0x hex, so uuid is 31.
                                Log.d("HOTELAPP", "UUID: $uuid")
                                setUUID(uuid)
                                // success runs before updateRunning is cleared, so a new
                                // updateMobileKey made from inside the callback is refused with
                                // UPDATE_ALREADY_RUNNING.
                                callback.success(true)
                                updateRunning = false
                            } else {
                                doUpdate(currentCount + 1, callback)
                            }
                        } catch (ame: MobileKeysException) {
                            // A Mobile Keys exception while listing keys ends the chain as
                            // NOT_SETUP instead of retrying.
                            callback.error(
                                CydeniaException(
                                    CydeniaErrorCode.NOT_SETUP
                                )
                            )
                            updateRunning = false
                        } catch (ex: IndexOutOfBoundsException) {
                            // The label has fewer than three fields.
                            callback.error(
                                CydeniaException(
                                    CydeniaErrorCode.UPDATE_FAILED,
                                    ex
                                )
                            )
                            updateRunning = false
                        } catch (ex: NumberFormatException) {
                            // The label's second field isn't a number.
                            callback.error(
                                CydeniaException(
                                    CydeniaErrorCode.UPDATE_FAILED,
                                    ex
                                )
                            )
                            updateRunning = false
                        }
                    }

                    override fun handleMobileKeysTransactionFailed(exception: MobileKeysException?) {
                        Log.e("HOTELAPP", "doUpdate:handleMobileKeysTransactionFailed", exception)
                        // A failed transaction is retried, not reported. The failure reaches the
                        // caller only once maxUpdateCount is reached.
                        doUpdate(currentCount + 1, callback)
                    }
                })
            } else {
                Log.e("HOTELAPP", "doUpdate:maxUpdateCount reached")
                callback.error(
                    CydeniaException(
                        CydeniaErrorCode.UPDATE_FAILED
                    )
                )
                updateRunning = false
            }
        }, delay)
    }

    /**
     * Signs the concatenation of reservation code, endpoint id and company id, keyed with the
     * endpoint id. For example, codes "R1" and "E9" with company 42 sign "R1E942" under key "E9".
     */
    private fun getHash(reservationCode: String, endpointId: String, companyId: Int): String {
        return encodeSHA(
            reservationCode + endpointId + companyId,
            endpointId
        )
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of data and returns it as lowercase hex, each byte
     * formatted as two digits, so 32 bytes give 64 characters. Any failure during key setup or
     * hashing returns an empty string instead of throwing.
     */
    private fun encodeSHA(data: String, key: String): String {
        return try {
            val secretKeySpec = SecretKeySpec(
                key.toByteArray(),
                "HmacSHA256"
            )
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(secretKeySpec)
            mac.doFinal(data.toByteArray()).fold("") { str, it -> str + "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns the number of keys on a set-up endpoint. It gives 0 when setup is incomplete or
     * listing throws a Mobile Keys exception.
     */
    override fun mobileKeyCount(): Int {
        return try {
            if (mobileKeysFactory.mobileKeys.isEndpointSetupComplete) {
                mobileKeysFactory.mobileKeys.listMobileKeys().size
            } else { 0 }
        } catch (ame: MobileKeysException) {
            0
        }
    }

    /**
     * Writes lock service codes, the init code first, onto the reader controller's current scan
     * configuration. doUpdate calls it after each label it reads successfully.
     */
    internal fun setUUID(uuid: Int) {
        Log.d("HOTELAPP", "New UUID set")
        mobileKeysFactory.readerConnectionController.scanConfiguration.setLockServiceCodes(AAMK_LOCK_SERVICE_CODE, 9)
    }

    /**
     * Reads the versionName of the package the context belongs to. A missing name or a failed
     * lookup gives an empty string.
     */
    private fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (ex: PackageManager.NameNotFoundException) {
            Log.e("HOTELAPP", "getAppVersion:fatal", ex)
            ""
        }
    }
}
