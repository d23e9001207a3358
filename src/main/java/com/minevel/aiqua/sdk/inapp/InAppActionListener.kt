package com.minevel.aiqua.sdk.inapp

interface InAppActionListener {
    fun onShown()
    /**
     * Callers may omit reason. Overrides inherit the null default and cannot declare their own.
     */
    fun onClosed(reason: String? = null)

    fun onDismissed()
}
