package com.minevel.common.json.deserialization

/** An interface through which objects/arrays can be constructed. */
internal interface JsonObject {
    /**
     * Returns the new child array so its elements can be filled in.
     */
    fun createArray(propertyName: String): JsonObject

    fun createObject(propertyName: String): JsonObject

    fun setSimpleProperty(propertyName: String, value: Any?)
}
