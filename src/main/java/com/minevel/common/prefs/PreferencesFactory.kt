package com.minevel.common.prefs

import android.content.SharedPreferences

/**
 * Supplies the SharedPreferences of the given name, or null when none are available.
 */
interface PreferencesFactory {
    /**
     * Callers need a path for null, which stands for no preferences at all.
     */
    fun getSharedPreferences(name: String): SharedPreferences?
}
