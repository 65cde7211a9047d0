/*
 * Receives a call's outcome: success with its result, or error with a CydeniaException.
 */
package it.cydenia.sdk.interfaces

import it.cydenia.sdk.CydeniaException

interface CydeniaCallback<T> {
    fun success(result: T)
    fun error(exception: CydeniaException)
}
