/*
 * Writes a list of page types as a list of their toString values, as used for InitData's
 * page_types field.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.ValueSerializer

internal object PageTypesSerializer : ValueSerializer<ArrayList<PageType>> {
  override fun fromJsonValue(jsonValue: Any?): ArrayList<PageType> {
    return arrayListOf()
  }

  override fun toJsonValue(value: ArrayList<PageType>): Any? {
    return value.map {
      it.toString()
    }
  }
}
