/*
 * Lets a holder receive a DataTrackingConfig through one setter.
 */
package com.minevel.aiqua.sdk.datatracking

import com.syleza.sdk.DataTrackingConfig

interface TrackingConfigAccessor {
    fun setConfig(value: DataTrackingConfig)
}
