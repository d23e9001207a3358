/*
 * Names the two ways conditions and events are combined; fromLabel matches the upper-case label
 * exactly, so "and" throws.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class Operator(val label: String) {
    AND("AND"),
    OR("OR");

    companion object {
        @Throws(PreconditionException::class)
        fun fromLabel(raw: String): Operator {
            return Operator.values().firstOrNull { it.label == raw }
                ?: throw PreconditionException("Illegal operator: $raw")
        }
    }
}
