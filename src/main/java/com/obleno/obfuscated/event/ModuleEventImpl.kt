/*
 * Immutable AdStatus value holding an event type, the module-facing manager, and an optional ad,
 * extra data and error, compared by value.
 */
package com.obleno.obfuscated.event

import com.ad.core.adBaseManager.AdEvent
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.AdStatus

data class ModuleEventImpl(override val type: AdEvent.Type, override val adBaseManager: AdBaseManagerForModules, override val ad: AdInfo? = null, override val extraAdData: Map<String, Any>? = null, override val error: Error? = null): AdStatus
