/*
 * Reads a template type from any JSON value through its string form, and writes it back as its
 * type string.
 */
package com.minevel.aideal.model

import com.minevel.common.json.ValueSerializer

internal object TemplateTypeSerializer : ValueSerializer<TemplateType> {
  override fun fromJsonValue(jsonValue: Any?): TemplateType {
    return TemplateType.fromString(jsonValue.toString())
  }

  override fun toJsonValue(value: TemplateType): Any? {
    return value.type
  }
}
