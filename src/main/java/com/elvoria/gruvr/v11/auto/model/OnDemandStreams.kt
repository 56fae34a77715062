/*
 * Wraps a non-null list of OnDemandStream values, which may still be empty.
 */
package com.elvoria.gruvr.v11.auto.model

data class OnDemandStreams(
    val streams: List<OnDemandStream>
)
