/*
 * Signals invalid precondition data, carrying a message or a wrapped JSONException.
 */
package com.minevel.aiqua.sdk.inapp.precondition

class PreconditionException : Exception {
    constructor(msg: String) : super(msg)
    constructor(t: Throwable) : super(t)
}
