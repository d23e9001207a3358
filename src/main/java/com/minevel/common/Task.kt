package com.minevel.common

/**
 * A task to execute.
 */
fun interface Task {
    /**
     * Perform the task.
     */
    fun execute()
}
