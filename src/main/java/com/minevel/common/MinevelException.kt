package com.minevel.common

/**
 * Minevel exception superclass
 */
open class MinevelException(message: String) : Exception(message)
