package com.minevel.aiqua.api.request

/**
 * This class represents a 'TagsToProducts' request.
 * Each instance of this class can only be created using a Builder.
 *
 * @param tags A list of free-text readable names.
 */
class TagsToProductsRequest private constructor(
    val numOfReturn: Int,
    val tags: ArrayList<String>,
    val requestedPage:Int,
    val seed:Long
): Request
{
    // The same tags list object is passed to every request this Builder builds, so later changes
    // to it show in those requests.
    class Builder(private val tags: ArrayList<String>) : RequestBuilder(){
        /**
         * Pages start at 0, and each nextPage call raises the page used by the next build.
         */
        private var requestedPage = 0
        /**
         * -1 is sent whenever seed is never called.
         */
        private var seed: Long = -1

        /**
         * this function is used for SDK to build the next page request.
         */
        fun nextPage(){
            requestedPage += 1
        }

        override fun build(): Request {
            return TagsToProductsRequest(numOfReturn, tags, requestedPage, seed)
        }

        /**
         * Sets the seed sent with the request.
         * Default value is -1.
         */
        fun seed(seed: Long) {
            this.seed = seed
        }
    }


}
