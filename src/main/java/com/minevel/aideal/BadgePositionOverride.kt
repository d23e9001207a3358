package com.minevel.aideal

/**
 * Defines the custom positions of the badge, default, left_bottom, right_bottom, right_top, or custom.
 */
sealed class BadgePositionOverride {
    /**
     * Badge default
     */
    object DEFAULT: BadgePositionOverride()

    /**
     * Badge to bottom right
     */
    object BottomRight: BadgePositionOverride()

    /**
     * Badge to bottom left
     */
    object BottomLeft: BadgePositionOverride()

    /**
     * Badge to top right
     */
    object TopRight: BadgePositionOverride()

    /**
     * Custom position
     * @property x Float
     * @property y Float
     */
    class Custom(val x: Float, val y: Float): BadgePositionOverride()

    companion object {
        /**
         * Initiate the object with [BadgePositionOverride] with the string
         * @param badgePosition the possible string input could be left_bottom or right_bottom or right_top or default
         * @return [BadgePositionOverride]
         */
        fun fromString(badgePosition: String): BadgePositionOverride {
            // Matching is exact and case-sensitive; any other string, including "default" and
            // "Custom", falls back to DEFAULT.
            return when(badgePosition) {
                "left_bottom" -> BottomLeft
                "right_bottom" -> BottomRight
                "right_top" -> TopRight
                else -> DEFAULT
            }
        }
    }

    /**
     *  Get the defined string
     *  @return String
     */
    override fun toString(): String {
        // DEFAULT maps to "left_bottom", so fromString(DEFAULT.toString()) gives BottomLeft, not
        // DEFAULT. Custom loses its coordinates.
        return when(this) {
            is BottomRight -> "right_bottom"
            is TopRight -> "right_top"
            is BottomLeft -> "left_bottom"
            is Custom -> "Custom"
            else -> "left_bottom"
        }
    }
}
