/*
 * Checks the reflective JSON mapping: deserialize builds Kotlin objects through their
 * constructors, serialize writes them back. @JsonName renames keys, @CustomSerializer converts one
 * value, constructor defaults fill absent keys, and @JsonExclude drops a field in both directions.
 * Malformed input is expected to end in MinevelException.
 */
package com.minevel.common.json

import com.minevel.common.MinevelException
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.json.serialization.serialize
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    /**
     * Reading lowercases and writing uppercases, so "ABC" is read as "abc" and written back as
     * "ABC".
     */
    object LowerCaseSerializer : ValueSerializer<String> {
        override fun fromJsonValue(jsonValue: Any?): String? = (jsonValue as String?)?.lowercase()
        override fun toJsonValue(value: String): Any = value.uppercase()
    }

    /**
     * The constructor is private, yet deserialization still builds Item from item_id and an
     * optional price.
     */
    class Item private constructor(@JsonName("item_id") val id: Int, val price: Float? = null)

    class Model(
        @JsonName("user_name") val name: String,
        @CustomSerializer(LowerCaseSerializer::class) val code: String,
        val count: Long = 7,
        val items: List<Item> = emptyList(),
        val byKey: Map<String, Item> = emptyMap(),
        val meta: Any? = null,
        @JsonExclude val secret: String = "local",
    )

    @Test
    fun roundTripHonoursNamesSerializersAndDefaults() {
        /**
         * count and the second item's price are absent, item_id is given once as the string "2",
         * and secret is given although it is excluded.
         */
        val json = """{"user_name":"Ann","code":"ABC","items":[{"item_id":1,"price":2.5}],
            "byKey":{"k":{"item_id":"2"}},"meta":{"a":[1,"x"]},"secret":"in"}"""
        val model = deserialize(StringReader(json), Model::class)
        assertEquals("abc", model.code)
        assertEquals(7L, model.count)
        /**
         * The excluded field keeps its default "local" instead of the JSON's "in".
         */
        assertEquals("local", model.secret)
        assertEquals(2.5f, model.items[0].price)
        /**
         * The string "2" was converted to the Int 2.
         */
        assertEquals(2, model.byKey.getValue("k").id)

        val out = serialize(model)
        val outJson = JSONObject(out)
        assertEquals("Ann", outJson.getString("user_name"))
        assertEquals("ABC", outJson.getString("code"))
        assertEquals(1, outJson.getJSONArray("items").getJSONObject(0).getInt("item_id"))
        assertEquals("x", outJson.getJSONObject("meta").getJSONArray("a").get(1))
        assertFalse(outJson.has("secret"))
        /**
         * Serializing, reading back and serializing again gives the same text, so the output is
         * stable.
         */
        assertEquals(out, serialize(StringReader(out).deserialize(Model::class)))
    }

    @Test
    fun smallNumbersBecomeLongs() {
        // Both values come back as Long, the small one included, even though it fits an Int.
        assertEquals(listOf(1L, 5_000_000_000L), JSONArray("[1, 5000000000]").toLongList())
    }

    @Test
    fun missingRequiredFieldOrWrongTypeThrows() {
        // user_name is required, so leaving it out throws; the next two calls give a number for a
        // String and an object for a List.
        assertThrows(MinevelException::class.java) { deserialize<Model>(StringReader("""{"code":"x"}""")) }
        assertThrows(MinevelException::class.java) {
            deserialize<Model>(StringReader("""{"user_name":1,"code":"x"}"""))
        }
        assertThrows(MinevelException::class.java) {
            deserialize<Model>(StringReader("""{"user_name":"a","code":"x","items":{}}"""))
        }
    }
}
