package com.ad.core.cache

enum class CachePolicy {
    /** Pre-cache the ads' assets (AdPlayer.cacheAssetsHint). */
    ASSETS
}
