/*
 * Reasons that reach a CydeniaCallback's error, carried as the CydeniaException's errorCode.
 */
package it.cydenia.sdk.enums

enum class CydeniaErrorCode {
    NOT_CREATED,
    INVALID_CODE,
    NOT_SETUP,
    INTERNAL_ERROR,
    UNREGISTER_FAILED,
    UPDATE_ALREADY_RUNNING,
    UPDATE_FAILED
}
