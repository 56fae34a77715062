/*
 * Holds the three required config sections; as a data class, it compares by value and supports
 * copy.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class Configs(
    val gruvr: Gruvr,
    val images: Images,
    val custom_text: CustomText,
)
