package com.minevel.aiqua.sdk.inapp

/**
 * Receives only shown and hidden events. No close reason is reported, unlike InAppActionListener.
 */
interface CustomActionListener {
    fun onShown()
    fun onHidden()
}
