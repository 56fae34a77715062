/*
 * Stand-in for the IAB Open Measurement SDK (OMID), relocated under com.obleno.obfuscated, which cannot be had
 * here: it runs no script and sends nothing, and records each call so that a session's state and events can be read.
 */
package com.obleno.obfuscated.omid

import android.content.Context
import com.obleno.obfuscated.adsession.AdSession

object Omid {
    @Volatile
    var activatedWith: Context? = null
        private set

    fun activate(context: Context) {
        activatedWith = context
    }

    fun isActive(): Boolean = activatedWith != null

    /** Makes OMID inactive and forgets the sessions created. */
    fun reset() {
        activatedWith = null
        AdSession.forgetCreated()
    }
}

enum class ObstructionReason { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
