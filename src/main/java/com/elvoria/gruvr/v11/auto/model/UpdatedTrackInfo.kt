/*
 * Groups title, artwork and artist as three non-null strings, compared by value as a data class.
 */
package com.elvoria.gruvr.v11.auto.model

data class UpdatedTrackInfo(
    val title: String,
    val artwork: String,
    val artist: String
)
