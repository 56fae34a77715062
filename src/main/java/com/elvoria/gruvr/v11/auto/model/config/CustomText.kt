/*
 * Wraps the Names section so that the custom-text branch is one object.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class CustomText(val names: Names)
