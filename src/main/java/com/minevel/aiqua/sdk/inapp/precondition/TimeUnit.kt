/*
 * Names the two units a time range may use, parsed from the lower-case labels minute and hour by
 * exact match.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class TimeUnit(val label: String) {
    MINUTE("minute"),
    HOUR("hour");

    companion object {
        @Throws(PreconditionException::class)
        fun fromLabel(raw: String): TimeUnit {
            return TimeUnit.values().firstOrNull { it.label == raw }
                ?: throw PreconditionException("Illegal time range unit: $raw")
        }
    }
}
