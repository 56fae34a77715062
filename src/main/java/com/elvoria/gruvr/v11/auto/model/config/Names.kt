/*
 * Holds the station name string, reached through Configs, then CustomText, then Names.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class Names(
        val station: String)
