/*
 * Implements AdEvent by holding an event type, an optional ad and optional extra data, null by
 * default.
 */
package com.ad.core.adBaseManager.internal

import com.ad.core.adBaseManager.AdEvent
import com.obleno.obfuscated.ad.AdInfo

class AdEventImpl(
    override val type: AdEvent.Type,
    override val ad: AdInfo?,
    override val extraAdData: Map<String, Any>? = null) : AdEvent
