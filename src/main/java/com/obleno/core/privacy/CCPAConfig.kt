package com.obleno.core.privacy

/** The user's CCPA choice, as an IAB US privacy string; "1---" when the CCPA does not apply. */
class CCPAConfig {
    fun stringValue(): String = "1---"
}
