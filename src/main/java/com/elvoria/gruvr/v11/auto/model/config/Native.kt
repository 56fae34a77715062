/*
 * Carries the per-platform default stream strings under the gruvr branch.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class Native(val default_stream_url: DefaultStreamUrl)
