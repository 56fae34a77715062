package com.ad.core.video

/**
 * An enumeration holding options for purpose of an obstructing view
 */
enum class AdVideoFriendlyObstructionPurpose(val rawValue: Int, val stringValue: String) {

    /** The friendly obstruction is a control used to display or hide media controls  */
    MEDIA_CONTROLS(1, "mediaControls"),

    /** The friendly obstruction is a control used to close a video ad  */
    CLOSE_AD(2, "closeAd"),

    /** The friendly obstruction is hidden from view temporarily  */
    NOT_VISIBLE(3, "notVisible"),

    /** Any other friendly obstruction  */
    OTHER(4, "other")

}
