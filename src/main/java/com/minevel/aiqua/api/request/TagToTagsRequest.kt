package com.minevel.aiqua.api.request

/**
 * This class represents a 'TagToTags' request.
 * Each instance of this class can only be created using a Builder.
 *
 * @param tagName The readable name of the tag.
 */
class TagToTagsRequest private constructor(
    val numOfReturn: Int,
    val tagName: String
): Request
{
    // tagName is fixed when the Builder is created and passed through unchanged; numOfReturn comes
    // from RequestBuilder.
    class Builder(private val tagName: String) : RequestBuilder(){

        override fun build(): Request {
            return TagToTagsRequest(numOfReturn, tagName)
        }
    }
}
