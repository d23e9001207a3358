package com.minevel.common

import java.io.IOException
import java.io.InputStream

/**
 * Turns a response body into a value of type T; HTTPClient hands it the body of a 200 response.
 */
interface ResponseParser<T> {
    /**
     * Read errors reach the caller as IOException rather than as a parse result.
     */
    @Throws(IOException::class)
    fun parse(inputStream: InputStream): T
}
