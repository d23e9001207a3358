/*
 * Two visibility states; toString gives lowercase names, e.g. VISIBLE becomes "visible".
 */
package com.minevel.aideal

enum class VisibilityState {
    VISIBLE,
    HIDDEN;

    override fun toString(): String {
        return super.toString().lowercase()
    }
}
