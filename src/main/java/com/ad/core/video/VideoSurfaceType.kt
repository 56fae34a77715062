/*
 * Lists how video is drawn, with integer codes; an unknown code maps back to null.
 */
package com.ad.core.video

enum class VideoSurfaceType(val rawValue: Int) {
    AUTO_SELECT(-1),
    NONE(0),
    SURFACE_VIEW(1),
    TEXTURE_VIEW(2);

    companion object {
        fun toVideoSurfaceType(value: Int): VideoSurfaceType? =
            entries.firstOrNull { it.rawValue == value }
    }
}
