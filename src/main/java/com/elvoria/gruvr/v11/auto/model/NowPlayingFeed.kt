/*
 * Wraps the single track returned by the now-playing request.
 */
package com.elvoria.gruvr.v11.auto.model

data class NowPlayingFeed(
  val now_playing: NowPlaying
)
