package com.obleno.obfuscated.logging

import android.util.Log

/**
 * The SDK's logger: each name writes to [Log] at its level.
 */
object Logger {
    val instance: Logger get() = this

    fun log(category: String, message: String, throwable: Throwable? = null) = debug(category, message, throwable)

    fun debug(category: String, message: String, throwable: Throwable? = null) {
        Log.d(category, message, throwable)
    }

    fun d(category: String, message: String, throwable: Throwable? = null) = debug(category, message, throwable)

    fun i(category: String, message: String, throwable: Throwable? = null) {
        Log.i(category, message, throwable)
    }

    fun logInfo(category: String, message: String, throwable: Throwable? = null) = i(category, message, throwable)

    fun w(category: String, message: String, throwable: Throwable? = null) {
        Log.w(category, message, throwable)
    }

    fun warn(category: String, message: String, throwable: Throwable? = null) = w(category, message, throwable)

    fun e(category: String, message: String, throwable: Throwable? = null) {
        Log.e(category, message, throwable)
    }

    fun error(category: String, message: String, throwable: Throwable? = null) = e(category, message, throwable)

    fun logError(category: String, message: String, throwable: Throwable? = null) = e(category, message, throwable)
}
