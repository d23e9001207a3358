/*
 * Event names whose string form is the lowercased constant, e.g. SCROLL prints "scroll".
 */
package com.minevel.aideal

internal enum class EventName {
    SCROLL,
    VISIBILITY;

    override fun toString() = super.toString().lowercase()
}
