/*
 * Lists the three companion resource kinds, each with a fixed integer.
 */
package com.ad.core.companion

enum class CompanionResourceType(val rawValue: Int) {
    STATIC(1),
    IFRAME(2),
    HTML(3);

    companion object
}
