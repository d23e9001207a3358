/*
 * Decides whether one Condition holds against a JSON object of parameters. evaluate reads the
 * named parameter and settles EXISTS at once. Otherwise it turns any number on either side into a
 * Double, so an Int and a Double compare alike. A pair of numbers goes to the number comparer and
 * a pair of strings to the string comparer; any other pairing is false.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger
import org.json.JSONObject

class ConditionMatcher {
    private fun normalizeNumber(value: Any?): Any? = if (value is Number) value.toDouble() else value

    private fun compareNumbers(op: Operator, expected: Double, actual: Double): Boolean =
            when (op) {
                Operator.EQUAL_SIGN -> actual == expected
                Operator.NOT_EQUAL -> actual != expected
                Operator.GREATER_THAN -> actual > expected
                Operator.GREATER_THAN_OR_EQUALS -> actual >= expected
                Operator.LESSER_THAN -> actual < expected
                Operator.LESSER_THAN_OR_EQUALS -> actual <= expected
                else -> false.also {
                    MinevelLogger.Loggers.d("Unsupported operator for Double")
                }
            }

    private fun compareStrings(op: Operator, expected: String, actual: String): Boolean =
            when (op) {
                // Strings match case-insensitively: expected "abc" equals actual "ABC" and is
                // contained in "xABCx".
                Operator.EQUALS -> expected.equals(actual, true)
                Operator.CONTAINS -> actual.contains(expected, true)
                else -> false.also {
                    MinevelLogger.Loggers.d("Unsupported operator for String")
                }
            }

    fun evaluate(condition: Condition, parameter: JSONObject): Boolean {
        val param = condition.param
        // A condition whose symbol was not recognised never matches.
        val op = condition.operator ?: return false

        // isNull is true both for an absent key and for a JSON null, so EXISTS fails in either
        // case.
        if (op == Operator.EXISTS) return !parameter.isNull(param)

        val expected = normalizeNumber(condition.value)
        val actual = normalizeNumber(parameter.opt(param))

        // Example: expected 5 (Int) and actual 5.0 both become 5.0, so "=" is true. Expected "5"
        // against actual 5 falls to the mismatch branch, and "equals" on two numbers reaches the
        // unsupported-operator case.
        return if (expected is Double && actual is Double) {
            compareNumbers(op, expected, actual)
        } else if (expected is String && actual is String) {
            compareStrings(op, expected, actual)
        } else {
            MinevelLogger.Loggers.d(
                    "Value types are mismatched or value is null: expected=%s, actual=%s",
                    expected,
                    actual
            )
            false
        }
    }
}
