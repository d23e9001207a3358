package com.syleza.sdk

import com.minevel.aiqua.sdk.datatracking.TrackingConfigAccessor

/**
 * Which personal data the SDK may collect. A config read from the SDK is tied to its store, and
 * setting a flag on it saves the change.
 */
class DataTrackingConfig @JvmOverloads constructor(collectLocation: Boolean = false, collectAaid: Boolean = true) {

    var tracker: TrackingConfigAccessor? = null

    var collectLocation: Boolean = collectLocation
        set(value) {
            field = value
            tracker?.setConfig(this)
        }

    var collectAaid: Boolean = collectAaid
        set(value) {
            field = value
            tracker?.setConfig(this)
        }
}
