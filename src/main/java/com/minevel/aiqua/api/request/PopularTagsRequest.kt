package com.minevel.aiqua.api.request

/**
 * This class represents a 'PopularTags' request.
 * Each instance of this class can only be created using a Builder.
 */
class PopularTagsRequest private constructor(
    val numOfReturn: Int
):Request
{
    class Builder : RequestBuilder(){

        /**
         * Only numOfReturn, inherited from RequestBuilder, goes into this request.
         */
        override fun build(): Request {
            return PopularTagsRequest(numOfReturn)
        }
    }
}
