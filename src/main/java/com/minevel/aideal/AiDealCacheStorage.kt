/*
 * Wraps CacheStorage so single-value puts get a fixed 7200 lifetime, and keeps session ids and the
 * campaign state under three keys. resetSession drops all three keys. setSessionExpires re-stores
 * whichever of them exist with a new lifetime.
 */
package com.minevel.aideal

import android.app.Application

import com.minevel.common.CacheStorage

internal open class AiDealCacheStorage(app: Application) : CacheStorage(app) {

    fun putInt(key: String, value: Int) {
        // Resolves to the base three-argument overload; the same 7200 default is used by all three
        // short put methods.
        putInt(key, value, 7200)
    }

    fun putLong(key: String, value: Long) {
        putLong(key, value, 7200)
    }

    fun putString(key: String, value: String) {
        putString(key, value, 7200)
    }

    fun resetSession() {
        remove(KEY_USID)
        remove(KEY_SID)
        remove(KEY_STATE)
    }

    fun setSessionExpires(expires: Int) {
        // Each value is rewritten only when getString returns it, so a key that reads as null
        // stays absent rather than being recreated.
        val usid: String? = getString(KEY_USID)
        usid?.let {
            putString(KEY_USID, it, expires)
        }

        val sid: String? = getString(KEY_SID)
        sid?.let {
            putString(KEY_SID, it, expires)
        }

        val state: String? = getString(KEY_STATE)
        state?.let {
            putString(KEY_STATE, it, expires)
        }
    }

    fun setState(state: CampaignState) {
        // Stored with the 7200 default lifetime, which a later setSessionExpires call replaces.
        putString(KEY_STATE, state.name)
    }

    fun getState():CampaignState {
        val state: String? = getString(KEY_STATE)

        return if (state != null) {
            // valueOf gives UNKNOWN if the stored name no longer matches a CampaignState constant.
            CampaignState.valueOf(state)
        } else {
            // A state that was never set, was reset, or reads as null maps to DEFAULT.
            CampaignState.DEFAULT
        }
    }

    companion object {
        private const val KEY_USID = "aiDealUsid"
        private const val KEY_SID = "aiDealSid"
        private const val KEY_STATE = "aiDealCampaignState"
    }
}
