package com.minevel.aiqua.api.request

/**
 * This class represents a 'UserToTags' request.
 * Each instance of this class can only be created using a Builder.
 *
 * @param userId The user id.
 */
class UserToTagsRequest private constructor(
    val numOfReturn: Int,
    val userId: String
): Request
{
    // userId is fixed when the Builder is created and passed through unchanged; numOfReturn comes
    // from RequestBuilder.
    class Builder(private val userId: String) : RequestBuilder(){

        override fun build(): Request {
            return UserToTagsRequest(numOfReturn, userId)
        }
    }

}
