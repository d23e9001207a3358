package com.minevel.aiqua.sdk.inapp

/**
 * Receives only dismiss and permanent-dismiss events. No close reason is reported, unlike
 * InAppActionListener.
 */
interface CustomActionListener {
    fun dismiss()
    fun dismissPermanently()
}
