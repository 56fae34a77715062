/*
 * Root of the config tree: every other config type is reached through its configs field.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class InitialConfig(
    val configs: Configs
)
