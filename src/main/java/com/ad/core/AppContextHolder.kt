/*
 * Stores an application context apart from AdRuntime, which AdvertisingIdProvider reads as its
 * fallback.
 */
package com.ad.core

import android.content.Context

object AppContextHolder {

    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    fun clearAppContext() {
        appContext = null
    }

    fun getAppContext(): Context? {
        return appContext
    }
}
