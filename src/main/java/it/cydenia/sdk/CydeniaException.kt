/*
 * An exception that carries a CydeniaErrorCode, either alone or with an underlying cause.
 */
package it.cydenia.sdk

import it.cydenia.sdk.enums.CydeniaErrorCode

class CydeniaException : Exception {
    var errorCode: CydeniaErrorCode

    constructor(errorCode: CydeniaErrorCode) : super() {
        this.errorCode = errorCode
    }

    constructor(errorCode: CydeniaErrorCode, cause: Throwable?) : super(cause) {
        this.errorCode = errorCode
    }
}
