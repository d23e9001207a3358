/*
 * Maps template type strings to enum values by exact match, returning UNKNOWN when none matches.
 */
package com.minevel.aideal.model

enum class TemplateType(val type: String) {
  STANDARD("timesale_ver5_app"),
  ONE_STEP("bannar_and_link_app"),
  UNKNOWN("");

  companion object {
    fun fromString(type: String): TemplateType {
      values().forEach {
        if (it.type == type) return it
      }
      return UNKNOWN
    }
  }
}
