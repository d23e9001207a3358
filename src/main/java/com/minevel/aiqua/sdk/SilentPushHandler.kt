/*
 * Receives a silent push's raw events string, which may be null.
 */
package com.minevel.aiqua.sdk

interface SilentPushHandler {
    fun handleSilentPush(events: String?)
}
