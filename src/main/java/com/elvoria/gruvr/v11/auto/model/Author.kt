/*
 * An on-demand item's author, whose name fills artist and subtitle metadata.
 */
package com.elvoria.gruvr.v11.auto.model

data class Author(
  val email: Any,
  val link: Any,
  val name: String
)
