/*
 * Wraps a DataTrackerRepo so that reads and writes always use a null key, and logs both collection
 * flags each time the config is read or set.
 */
package com.minevel.aiqua.sdk.datatracking

import com.minevel.common.MinevelLogger.Loggers
import com.syleza.sdk.DataTrackingConfig

class DataTrackingConfigStore(private val repo: DataTrackerRepo) : TrackingConfigAccessor {
    fun getConfig(): DataTrackingConfig {
        val config = repo.loadConfig(null)
        // Links the loaded config back to this store through its tracker field.
        config.tracker = this
        Loggers.d("The current tracking config is {collectAaid: ${config.collectAaid}, collectLocation: ${config.collectLocation}}")
        return config
    }

    override fun setConfig(value: DataTrackingConfig) {
        Loggers.d("Set the tracking config to: {collectAaid: ${value.collectAaid}, collectLocation: ${value.collectLocation}}")
        repo.saveConfig(null, value)
    }
}
