package com.ad.core.companion

/** The companion resource an [AdCompanionView] prefers. */
enum class AdCompanionResourceType { STATIC, IFRAME, HTML, FIRST_RESOURCE_AVAILABLE }
