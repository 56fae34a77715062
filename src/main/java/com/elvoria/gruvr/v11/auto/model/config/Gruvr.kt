/*
 * Single-field holder that leads from the gruvr section down to Native.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class Gruvr(val native: Native)
