/*
 * Two non-null logo strings; data-class equality compares both.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class Logos(
    val gruvr: String,
    val gruvr_app_icon: String
)
