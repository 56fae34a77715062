/*
 * Holds one on-demand stream's string fields; its items list may be null, unlike every other
 * field.
 */
package com.elvoria.gruvr.v11.auto.model

data class OnDemandStream(
    val android_url: String,
    val icon: String,
    val id: String,
    val items: List<OnDemandStreamItem>?,
    val menu_name: String,
    val menu_subtitle: String,
    val np_name: String
)
