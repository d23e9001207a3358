package com.minevel.aiqua.sdk.inapp

interface InAppActionListener {
    fun onStart()
    /**
     * Callers may omit exit. Overrides inherit the null default and cannot declare their own.
     */
    fun onExit(exit: String? = null)

    fun onBadgeClick()
}
