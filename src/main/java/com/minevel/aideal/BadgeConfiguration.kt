package com.minevel.aideal

import java.util.Observable

/**
 * A public observable model for the badge configuration.
 */
class BadgeConfiguration : Observable() {
    /**
     * Whether the basic conditions were satisfied and allowed to display.
     * @property allowsDisplay Boolean
     */
    var allowsDisplay: Boolean = true
            set(value) {
                // Observers are notified only on a real change, so assigning the current value
                // does nothing.
                if (field == value) return
                field = value
                setChanged()
                notifyObservers()
            }

    /**
     * The custom positions of the displayed badge.
     * @property positionOverride [BadgePositionOverride]
     */
    var positionOverride: BadgePositionOverride = BadgePositionOverride.DEFAULT
            set(value) {
                if (field == value) return
                field = value
                setChanged()
                notifyObservers()
            }
}
