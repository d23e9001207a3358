/*
 * Lists the comparisons a precondition event applies to its occurrence count, each parsed from and
 * written as its symbol text.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class CountOperator(private val label: String) {
    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    val symbol: String get() = label

    companion object {
        @Throws(PreconditionException::class)
        fun fromSymbol(raw: String): CountOperator {
            // Only an exact match is accepted, so ">=" gives GREATER_THAN_OR_EQUAL while "=>"
            // throws.
            return CountOperator.values().firstOrNull { it.symbol == raw }
                ?: throw PreconditionException("Illegal count operator: $raw")
        }
    }
}
