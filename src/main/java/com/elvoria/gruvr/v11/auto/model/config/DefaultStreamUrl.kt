/*
 * Keeps one non-null, read-only default stream string for each platform key.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class DefaultStreamUrl(
        val android: String,
        val android_v2: String,
        val ios: String)
