/*
 * Subclass of MinevelException that hands its message to the parent constructor.
 */
package com.minevel.common

class MalformedJSONException(message: String) : MinevelException(message)
