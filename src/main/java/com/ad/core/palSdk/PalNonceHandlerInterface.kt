package com.ad.core.palSdk

import android.view.MotionEvent

/** Reports touches and clicks to a programmatic access library nonce handler. */
interface PalNonceHandlerInterface {
    fun sendTouch(event: MotionEvent)
    fun sendAdClick()
}
