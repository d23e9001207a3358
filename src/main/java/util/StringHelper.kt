package util

/**
 * Null-safe string checks used by the in-app manager.
 */
object StringHelper {
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()

    /**
     * Null equals only null.
     */
    fun equalsIgnoreCase(value: String?, other: String?, ignoreCase: Boolean): Boolean =
        value.equals(other, ignoreCase)

    /**
     * A null value never contains anything.
     */
    fun contains(value: String?, part: String): Boolean = value?.contains(part) == true
}
