package com.minevel.aideal

/**
 * The wall clock the SDK reads, open so that it can be replaced.
 */
open class SystemTimer {
    /**
     * Milliseconds since the Unix epoch; a subclass can return fixed times.
     */
    open val timeInMillis: Long
        get() = System.currentTimeMillis()
}
