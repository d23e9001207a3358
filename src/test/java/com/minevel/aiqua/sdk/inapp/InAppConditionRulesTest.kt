/*
 * Checks the in-app targeting rules directly, without the SDK running: ConditionMatcher on single
 * parameter conditions, PreconditionChecker on groups of counted events within a time window, and
 * TimeRange on its units and limits. The helpers build the same JSON shapes the rules are read
 * from, so each case stays one short literal. The one matcher instance both evaluates plain
 * conditions and is handed to every PreconditionChecker, so both paths share its operator rules.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionChecker
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionException
import com.minevel.aiqua.sdk.inapp.precondition.TimeRange
import com.minevel.aiqua.sdk.model.LoggedEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppConditionRulesTest {
    private val matcher = ConditionMatcher()

    /**
     * JSONObject.put with a null value removes the key, so null becomes JSONObject.NULL and a
     * "value" entry stays present for operators such as exists.
     */
    private fun cond(op: String, param: String, value: Any?) =
        Condition(JSONObject().put("op", op).put("param", param).put("value", value ?: JSONObject.NULL))

    @Test
    fun everyOperatorOfTheWhenCondition() {
        // price is a Long while the expected values below are Int or Double, so numeric operators
        // must compare across number types; gone holds an explicit JSON null.
        val params = JSONObject().put("price", 20L).put("name", "Blue Shirt").put("gone", JSONObject.NULL)
        // Each pair is a condition and its expected result. equals and contains ignore case ("blue
        // shirt", "SHIRT"). exists is false both for a JSON null and for an absent key. A number
        // operator on a string, a string operator on a number, > on a string and the unknown
        // operator like all give false rather than throwing.
        val cases = listOf(
            cond("=", "price", 20) to true, cond("=", "price", 21) to false,
            cond("!=", "price", 21) to true, cond(">", "price", 19.5) to true, cond(">", "price", 20) to false,
            cond(">=", "price", 20) to true, cond("<", "price", 20) to false, cond("<=", "price", 20) to true,
            cond("equals", "name", "blue shirt") to true, cond("contains", "name", "SHIRT") to true,
            cond("contains", "name", "red") to false, cond("exists", "name", null) to true,
            cond("exists", "gone", null) to false, cond("exists", "missing", null) to false,
            cond("=", "name", 20) to false, cond("equals", "price", "20") to false,
            cond(">", "name", "A") to false, cond("like", "name", "Blue") to false)
        // The condition's own JSON is the assertion message, so a failing case names itself.
        cases.forEach { (c, expected) -> assertEquals(c.toJson().toString(), expected, matcher.evaluate(c, params)) }
    }

    /**
     * One event rule: the named event must occur with a count that satisfies countOperator against
     * count. Only events whose parameters meet the conditions are counted, and the conditions are
     * combined by operator.
     */
    private fun event(name: String, count: Int, countOp: String, op: String = "AND", vararg conds: JSONObject) =
        JSONObject().put("eventName", name).put("count", count).put("countOperator", countOp).put("operator", op)
            .put("conditions", org.json.JSONArray(conds.toList()))

    /**
     * The include and exclude groups share one operator, and the window is fixed at one hour,
     * which the events below all fall within.
     */
    private fun precondition(includes: List<JSONObject>, excludes: List<JSONObject> = emptyList(), op: String = "AND") =
        Precondition.fromJson(JSONObject().put("timeRange", JSONObject().put("unit", "hour").put("value", 1))
            .put("includes", JSONObject().put("operator", op).put("events", org.json.JSONArray(includes)))
            .put("excludes", JSONObject().put("operator", op).put("events", org.json.JSONArray(excludes))))

    @Test
    fun everyPreconditionCountAndGroupOperator() {
        val now = System.currentTimeMillis()
        // Two viewed events, with prices 5 and 50, and one carted event with no parameters at all.
        val events = arrayOf(
            LoggedEvent("viewed", now, JSONObject().put("price", 5)),
            LoggedEvent("viewed", now, JSONObject().put("price", 50)),
            LoggedEvent("carted", now, null as JSONObject?))
        fun check(p: Precondition) = PreconditionChecker(p, matcher).matches(events)
        // The actual count of viewed is 2, so each n makes 2 op n true: 2 = 2, 2 != 3, 2 > 1, 2 >=
        // 2, 2 < 3, 2 <= 2.
        mapOf("=" to 2, "!=" to 3, ">" to 1, ">=" to 2, "<" to 3, "<=" to 2).forEach { (op, n) ->
            assertTrue(op, check(precondition(listOf(event("viewed", n, op)))))
            // The failing count moves n just past the boundary: = and >= use 3, > and < use 2, <=
            // uses 1, and != uses 2 itself, so 2 op value is false in each case.
            assertFalse(op, check(precondition(listOf(event("viewed", if (op == "!=") 2 else n + if (op.startsWith("<")) -1 else 1, op)))))
        }
        val pricey = JSONObject().put("op", ">").put("param", "price").put("value", 10)
        // Only the price 50 view passes price > 10, so the filtered count is exactly 1.
        assertTrue(check(precondition(listOf(event("viewed", 1, "=", "AND", pricey)))))
        // carted has null parameters, so no event meets price > 10, the count is 0 and the rule
        // fails without an error.
        assertFalse(check(precondition(listOf(event("carted", 1, "=", "AND", pricey)))))
        // Under OR one satisfied rule is enough: carted = 1 holds even though viewed = 9 does not.
        assertTrue(check(precondition(listOf(event("viewed", 9, "=", "OR"), event("carted", 1, "=", "OR")), op = "OR")))
        // The same rules under the default AND fail, because viewed = 9 is false.
        assertFalse(check(precondition(listOf(event("viewed", 9, "="), event("carted", 1, "=")))))
        // The include holds (viewed = 2), but an exclude that also holds, carted >= 1, turns the
        // whole precondition false.
        assertFalse(check(precondition(listOf(event("viewed", 2, "=")), excludes = listOf(event("carted", 1, ">=")))))
        // An empty include group passes, and the exclude does not hold since no bought event
        // exists, so the result is true.
        assertTrue(check(precondition(emptyList(), excludes = listOf(event("bought", 1, ">=")))))
    }

    @Test
    fun timeRangeUnitsAndLimits() {
        fun range(unit: String, value: Int) = TimeRange.fromJson(JSONObject().put("unit", unit).put("value", value))
        // Units become milliseconds: 5 minutes is 300000 ms, and 24 hours is 86400000 ms, the same
        // as 1440 minutes.
        assertEquals(5 * 60_000L, range("minute", 5).durationMillis)
        assertEquals(24 * 3_600_000L, range("hour", 24).durationMillis)
        assertEquals(1440 * 60_000L, range("minute", 1440).durationMillis)
        // 24 hours and 1440 minutes are accepted but 25 hours and 1441 minutes are not, a zero
        // value is rejected, and day is not an accepted unit; each must throw
        // PreconditionException, and reaching fail means it did not.
        listOf("hour" to 25, "minute" to 1441, "hour" to 0, "day" to 1).forEach { (unit, value) ->
            try {
                range(unit, value); fail("$unit $value")
            } catch (expected: PreconditionException) {
            }
        }
    }
}
