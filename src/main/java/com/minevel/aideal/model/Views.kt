/*
 * Holds three view strings; present alone is nullable and defaults to null, the others to empty.
 */
package com.minevel.aideal.model

data class Views(
  val offer: String = "",
  val present: String? = null,
  val repop: String = ""
)
