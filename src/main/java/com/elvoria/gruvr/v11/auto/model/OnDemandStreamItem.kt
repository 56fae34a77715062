/*
 * Holds one stream item; its authors list may be null, but its strings may not.
 */
package com.elvoria.gruvr.v11.auto.model

data class OnDemandStreamItem(
    val authors: List<Author>?,
    val guid: String,
    val media_url: String,
    val menu_subtitle: String,
    val title: String
)
