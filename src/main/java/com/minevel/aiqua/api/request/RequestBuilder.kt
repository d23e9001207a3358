package com.minevel.aiqua.api.request

/**
 * Base of the request builders; numOfReturn is the number of items asked for (num_items).
 */
abstract class RequestBuilder {
    /**
     * 10 items unless a builder sets another count.
     */
    var numOfReturn: Int = 10

    abstract fun build(): Request
}
