package com.minevel.aiqua.sdk.inapp.precondition

/**
 * Wraps both validation messages and underlying JSON parse failures.
 */
class PreconditionException(msg: String) : Exception(msg) {
    constructor(t: Throwable) : super(t)
}
