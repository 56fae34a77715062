/*
 * Names the quality levels an asset can be requested at, each with its own string.
 */
package com.ad.core.cache

enum class AssetQuality(val rawValue: String) {
    LOW("LOW"),
    MEDIUM("MEDIUM"),
    HIGH("HIGH"),
    AUTO("AUTO");
}
