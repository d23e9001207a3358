/*
 * A single-method supplier of T whose get may throw IOException or JSONException.
 */
package com.minevel.aiqua.sdk

import java.io.IOException
import org.json.JSONException

internal fun interface ThrowingSupplier<T> {

    @Throws(IOException::class, JSONException::class)
    fun get(): T
}
