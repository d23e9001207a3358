package com.minevel.aiqua.api.request

/**
 * This class represents a 'ProductToTags' request.
 * Each instance of this class can only be created using a Builder.
 *
 * @param productId The id of the product.
 */
class ProductToTagsRequest private constructor(
    val numOfReturn: Int,
    val productId: String
): Request
{
    // productId is fixed when the Builder is created and passed through unchanged; numOfReturn
    // comes from RequestBuilder.
    class Builder(private val productId: String) : RequestBuilder(){

        override fun build(): Request {
            return ProductToTagsRequest(numOfReturn, productId)
        }
    }
}
