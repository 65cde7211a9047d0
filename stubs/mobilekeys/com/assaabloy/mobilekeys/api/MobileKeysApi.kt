/*
 * Stand-in for the door-lock vendor's mobile-keys SDK, which no registry serves: a plain in-memory,
 * process-wide model of the phone's endpoint with only the members that the library calls. Callbacks
 * run at once on the calling thread. issueMobileKey plays the vendor's key service.
 */
package com.assaabloy.mobilekeys.api

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

class ApiConfiguration private constructor(val applicationId: String?, val applicationDescription: String?) {
    class Builder {
        private var applicationId: String? = null
        private var applicationDescription: String? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }
        fun setApplicationDescription(description: String) = apply { applicationDescription = description }
        fun build() = ApiConfiguration(applicationId, applicationDescription)
    }
}

class EndpointSetupConfiguration private constructor() {
    class Builder {
        fun build() = EndpointSetupConfiguration()
    }
}

class MobileKeysException(message: String) : Exception(message)

interface MobileKeysCallback {
    fun handleMobileKeysTransactionCompleted()
    fun handleMobileKeysTransactionFailed(mobileKeysException: MobileKeysException?)
}

class MobileKey(val label: String)

class MobileKeys internal constructor() {
    private val issuedKeys = mutableListOf<MobileKey>()
    private var deliveredKeys = listOf<MobileKey>()

    var isEndpointSetupComplete = false
        private set

    fun endpointSetup(callback: MobileKeysCallback, invitationCode: String?, configuration: EndpointSetupConfiguration) {
        if (invitationCode.isNullOrEmpty()) {
            callback.handleMobileKeysTransactionFailed(MobileKeysException("No invitation code"))
        } else {
            isEndpointSetupComplete = true
            callback.handleMobileKeysTransactionCompleted()
        }
    }

    fun endpointUpdate(callback: MobileKeysCallback) {
        if (!isEndpointSetupComplete) {
            callback.handleMobileKeysTransactionFailed(MobileKeysException("Endpoint not set up"))
        } else {
            deliveredKeys = issuedKeys.toList()
            callback.handleMobileKeysTransactionCompleted()
        }
    }

    fun listMobileKeys(): List<MobileKey> {
        if (!isEndpointSetupComplete) throw MobileKeysException("Endpoint not set up")
        return deliveredKeys
    }

    fun unregisterEndpoint(callback: MobileKeysCallback) {
        if (!isEndpointSetupComplete) {
            callback.handleMobileKeysTransactionFailed(MobileKeysException("Endpoint not set up"))
        } else {
            isEndpointSetupComplete = false
            issuedKeys.clear()
            deliveredKeys = listOf()
            callback.handleMobileKeysTransactionCompleted()
        }
    }

    /** The outside world: the key service issues a key to this endpoint; endpointUpdate delivers it. */
    fun issueMobileKey(label: String) {
        issuedKeys += MobileKey(label)
    }
}

class MobileKeysApi private constructor() {
    val mobileKeys = MobileKeys()
    val readerConnectionController = ReaderConnectionController()

    var isInitialized = false
        private set

    fun initialize(context: Context, configuration: ApiConfiguration, scanConfiguration: ScanConfiguration) {
        readerConnectionController.scanConfiguration = scanConfiguration
        isInitialized = true
    }

    companion object {
        private val instance = MobileKeysApi()

        @JvmStatic
        fun getInstance(): MobileKeysApi = instance
    }
}
