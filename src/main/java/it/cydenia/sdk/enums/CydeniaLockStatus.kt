/*
 * Outcome of one lock opening; unmatched opening statuses become FAILED.
 */
package it.cydenia.sdk.enums

enum class CydeniaLockStatus {
    OPENED,
    FAILED,
    TIMED_OUT,
    BUSY,
    READER_FAILURE
}
