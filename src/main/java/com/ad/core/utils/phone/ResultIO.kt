package com.ad.core.utils.phone

/**
 * Holder for either a success or a failure value.
 */
sealed class ResultIO<SUCCESS, FAILURE : Throwable> private constructor(
    val success: SUCCESS?,
    val failure: FAILURE?,
) {

    /**
     * Holds a successful response value.
     */
    class Success<SUCCESS, FAILURE : Throwable>(success: SUCCESS) :
        ResultIO<SUCCESS, FAILURE>(success, null)

    /**
     * Holds failure response value.
     */
    class Failure<SUCCESS, FAILURE : Throwable>(failure: FAILURE) :
        ResultIO<SUCCESS, FAILURE>(null, failure)
}
