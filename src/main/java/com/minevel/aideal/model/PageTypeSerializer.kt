/*
 * Converts a PageType to its string form for JSON, and reads it back with PageType.fromString.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.ValueSerializer

internal object PageTypeSerializer : ValueSerializer<PageType> {
  override fun fromJsonValue(jsonValue: Any?): PageType {
    return PageType.fromString(jsonValue.toString())
  }

  override fun toJsonValue(value: PageType): Any? {
    return value.toString()
  }
}
