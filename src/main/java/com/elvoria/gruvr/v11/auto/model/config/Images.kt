/*
 * Holds only the logos, so every path to a logo string passes through here.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class Images(val logos: Logos)
