/*
 * Immutable value holding an ad's duration, nullable identifier and context strings, and a
 * companion flag.
 */
package com.obleno.obfuscated.model

data class AdDetails(
    val duration: Double,
    val adId: String?,
    val czId: String?,
    val interactiveUrl: String?,
    val oblenoContext: String?,
    val hasCompanion: Boolean
)
