/*
 * Lists video scaling modes with integer codes; an unknown code maps back to null.
 */
package com.ad.core.video

enum class VideoResizeMode(val rawValue: Int) {
    FIT(0),
    FIXED_WIDTH(1),
    FIXED_HEIGHT(2),
    FILL(3),
    ZOOM(4);

    companion object {
        fun toVideoResizeMode(value: Int): VideoResizeMode? =
            entries.firstOrNull { it.rawValue == value }
    }
}
