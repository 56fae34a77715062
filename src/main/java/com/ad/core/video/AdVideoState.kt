package com.ad.core.video

/**
 * `AdVideoState` describes the state of the video.
 */
enum class AdVideoState(val rawValue: Int) {

    /// Video minimized
    MINIMIZED(0),

    /// Video collapsed (small)
    COLLAPSED(1),

    /// Video back to normal
    NORMAL(2),

    /// Video expanded (full screen)
    EXPANDED(3),

    /// Video full screen
    FULLSCREEN(4);

    companion object {

        /**
         * Converts an Int to an instance of [AdVideoState]
         */
        fun toAdVideoState(value: Int): AdVideoState? {
            // Linear scan of the five states: 3 gives EXPANDED, while any unmatched value such as
            // 5 or -1 gives null.
            for (state in values()) {
                if (state.rawValue == value) {
                    return state
                }
            }
            return null
        }
    }
}
