/*
 * Stores a tracking config as two booleans in a private SharedPreferences file, with each key
 * built from a prefix. After a successful write it notifies the event tracker and the bundle code.
 */
package com.minevel.aiqua.sdk.datatracking

import android.content.Context
import android.content.SharedPreferences
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.common.MinevelLogger.Loggers
import com.syleza.sdk.DataTrackingConfig

class SharedPrefsDataTrackerRepo(private val appContext: Context) : DataTrackerRepo {
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("com.syleza.sdk.data_trackers", Context.MODE_PRIVATE)

    override fun loadConfig(key: String?): DataTrackingConfig {
        // A null key becomes the prefix "default", so the values are read from "default.location"
        // and "default.aaid". When a value is absent, location defaults to false and aaid to true.
        val actualKey = key ?: "default"
        val collectLocation = prefs.getBoolean("${actualKey}.location", false)
        val collectAaid = prefs.getBoolean("${actualKey}.aaid", true)
        // The constructor takes collectLocation first and collectAaid second.
        return DataTrackingConfig(collectLocation, collectAaid)
    }

    override fun saveConfig(key: String?, config: DataTrackingConfig) {
        val actualKey = key ?: "default"
        // commit writes synchronously and returns a success flag. Only on success are the event
        // tracker and then BundleUtil notified, even if the values did not change. On failure only
        // a warning is logged.
        if (prefs.edit().putBoolean("${actualKey}.location", config.collectLocation)
                .putBoolean("${actualKey}.aaid", config.collectAaid).commit()
        ) {
            EventTracker.getInstance(appContext).onTrackingConfigChanged()
            BundleUtil.onTrackingConfigChanged(appContext)
        } else {
            Loggers.w("Failed to commit PII config change to sharePreference")
        }
    }
}
