/*
 * Contract for loading and saving a tracking config under an optional key.
 */
package com.minevel.aiqua.sdk.datatracking

import com.syleza.sdk.DataTrackingConfig

interface DataTrackerRepo {
    fun loadConfig(key: String?): DataTrackingConfig
    fun saveConfig(key: String?, config: DataTrackingConfig)
}
