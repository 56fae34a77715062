package com.ad.core.analytics

import kotlin.math.sign

interface AnalyticsCollector {
    /**
     * Analytics add
     *
     * @param connector will be used to for reporting analytics
     */
    fun add(connector: AnalyticsConnector)

    /**
     * Analytics remove
     *
     * @param connector will be used to for reporting analytics
     */
    fun remove(connector: AnalyticsConnector)

    /**
     *  Indicates a level of Analytics collection.
     *
     */
    enum class Level(val rawValue: String, private val rawValueInt: Int) {
        /**
         * No analytics will be collected
         */
        NONE("none", 0),

        /**
         * Collects critical data related to errors that occurred.
         */
        ERROR("error", 1),

        /**
         * Collects more info related to lifecycle of playback.
         */
        INFO("info", 2);

        // Returns -1, 0 or 1 by rawValueInt order; for example INFO.compare(ERROR) is 1 and
        // NONE.compare(INFO) is -1.
        fun compare(other: Level): Int = (this.rawValueInt - other.rawValueInt).sign
    }
}
