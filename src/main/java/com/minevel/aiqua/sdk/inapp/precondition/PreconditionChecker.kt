/*
 * Decides whether an array of logged events satisfies a Precondition. matches combines the two
 * groups, evaluateGroup folds a group's events with its operator, evaluateEvent counts logged
 * events that have the right name and whose parameters pass the event's conditions and then
 * compares that count, and evaluateConditions hands each condition to the ConditionMatcher.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Condition
import com.minevel.aiqua.sdk.inapp.ConditionMatcher
import com.minevel.aiqua.sdk.model.LoggedEvent
import org.json.JSONObject

class PreconditionChecker(private val precondition: Precondition, private val conditionMatcher: ConditionMatcher) {
    fun matches(loggedEvents: Array<LoggedEvent>): Boolean {
        // True when the excludes group is empty or does not hold, and the includes group is empty
        // or holds; the time range is not consulted here.
        return (precondition.excludes.events.isEmpty() || !evaluateGroup(precondition.excludes, loggedEvents)) &&
                (precondition.includes.events.isEmpty() || evaluateGroup(precondition.includes, loggedEvents))
    }

    private fun evaluateGroup(group: AdditionalCondition, loggedEvents: Array<LoggedEvent>): Boolean {
        return when (group.operator) {
            Operator.OR -> group.events.any { event -> evaluateEvent(event, loggedEvents) }
            Operator.AND -> group.events.all { event -> evaluateEvent(event, loggedEvents) }
        }
    }

    private fun evaluateEvent(event: PreconditionEvent, loggedEvents: Array<LoggedEvent>): Boolean {
        val count = loggedEvents.count { it.name == event.eventName && evaluateConditions(it.parameters, event.conditions, event.operator) }
        // For example, with count 2 and GREATER_THAN_OR_EQUAL, three matching logged events give 3
        // >= 2, so the event holds.
        return when (event.countOperator) {
            CountOperator.EQUAL -> count == event.count
            CountOperator.NOT_EQUAL -> count != event.count
            CountOperator.GREATER_THAN -> count > event.count
            CountOperator.LESS_THAN -> count < event.count
            CountOperator.GREATER_THAN_OR_EQUAL -> count >= event.count
            CountOperator.LESS_THAN_OR_EQUAL -> count <= event.count
        }
    }

    private fun evaluateConditions(jsonObject: JSONObject?, list: List<Condition>, operator: Operator): Boolean {
        if (list.isEmpty()) {
            return true
        }
        // When conditions are present, an event without parameters never matches.
        if (jsonObject == null) {
            return false
        }
        return when (operator) {
            Operator.OR -> {
                list.any { conditionMatcher.evaluate(it, jsonObject) }
            }
            Operator.AND -> {
                list.all { conditionMatcher.evaluate(it, jsonObject) }
            }
        }
    }
}
