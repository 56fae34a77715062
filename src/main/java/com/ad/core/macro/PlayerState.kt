/*
 * Names player states, each paired with a lowercase string; FOREGROUND and BACKGROUND carry
 * "foregrounded" and "backgrounded".
 */
package com.ad.core.macro

enum class PlayerState(val rawValue: String) {
    MUTED("muted"),
    FULLSCREEN("fullscreen"),
    FOREGROUND("foregrounded"),
    BACKGROUND("backgrounded")
}
