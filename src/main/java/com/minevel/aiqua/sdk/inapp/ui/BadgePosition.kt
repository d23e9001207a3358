/*
 * Names the two sides a badge can sit on: left or right.
 */
package com.minevel.aiqua.sdk.inapp.ui

enum class BadgePosition {
    LEFT, RIGHT
}
