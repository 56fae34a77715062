/*
 * Names ad-break positions, each with a fixed Int rawValue, from NONE at 0 to STAND_ALONE at 4.
 */
package com.ad.core.macro

enum class BreakPosition(val rawValue: Int) {
    NONE(0), PRE_ROLL(1), MID_ROLL(2), POST_ROLL(3), STAND_ALONE(4)
}
