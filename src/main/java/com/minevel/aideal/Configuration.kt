package com.minevel.aideal

import java.util.Observer

/**
 * Configuration of the SDK badge display
 */
class Configuration internal constructor(badgeConfigObserver: Observer) {

    /**
     * The observer is registered at construction, so it hears about every later badge change.
     */
    private val badgeConfig = BadgeConfiguration().apply {
            addObserver(badgeConfigObserver)
    }

    /**
     * The override goes through badgeConfig, so registered observers see it like the other
     * position setters.
     */
    fun badgePositionOverride(override: BadgePositionOverride) { badgeConfig.positionOverride = override }

    // properties

    /**
     * If enabled, SDK can display the badge
     */
    var allowsBadgeDisplay: Boolean
        get() = badgeConfig.allowsDisplay
        set(value) { badgeConfig.allowsDisplay = value }

    // public methods

    /**
     * Reset badge position to original position set by SDK
     */
    fun resetBadgePosition() { badgeConfig.positionOverride = BadgePositionOverride.DEFAULT }

    /**
     * Set badge position to customized position
     * @param x horizontal position
     * @param y vertical position
     */
    fun setBadgePosition(x: Float, y: Float) { badgeConfig.positionOverride = BadgePositionOverride.Custom(x, y) }
}
