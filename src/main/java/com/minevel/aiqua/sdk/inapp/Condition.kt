/*
 * Holds one rule as operator, parameter name and expected value, read from and written back to
 * JSON under the keys op, param and value.
 */
package com.minevel.aiqua.sdk.inapp

import org.json.JSONObject

class Condition(
    val operator: Operator?,
    val param: String,
    val value: Any?
) {
    /**
     * An unknown or missing op leaves operator null.
     */
    constructor(jsonObject: JSONObject) : this(
        Operator.fromSymbol(jsonObject.optString("op", "")),
        jsonObject.optString("param", ""),
        jsonObject.opt("value")
    )

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("op", this@Condition.operator?.symbol)
            put("param", this@Condition.param)
            put("value", this@Condition.value)
        }
    }
}
