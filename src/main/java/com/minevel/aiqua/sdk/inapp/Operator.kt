/*
 * Lists the operators a Condition can use, each tied to the symbol that appears in JSON.
 * fromSymbol finds one by exact, case-sensitive match and returns null for anything else.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger

enum class Operator(val symbol: String) {
    EQUALS("equals"),
    EQUAL_SIGN("="),
    NOT_EQUAL("!="),
    CONTAINS("contains"),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">="),
    LESSER_THAN("<"),
    LESSER_THAN_OR_EQUALS("<="),
    EXISTS("exists");

    companion object {
        fun fromSymbol(symbol: String): Operator? {
            val result = Operator.values().find { it.symbol == symbol }
            return if (result == null) {
                MinevelLogger.Loggers.d("Unsupported operator (null)")
                null
            } else {
                result
            }
        }
    }
}
