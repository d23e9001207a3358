package com.syleza.sdk

import com.minevel.aiqua.sdk.datatracking.TrackingConfigAccessor

/**
 * Which personal data the SDK may collect. A config read from the SDK is tied to its store, and
 * setting a flag on it saves the change.
 */
class DataTrackingConfig(collectLocation: Boolean, collectAaid: Boolean) {

    /**
     * Null for a config the host builds; its setters then change only this object.
     */
    var tracker: TrackingConfigAccessor? = null

    var collectLocation: Boolean = collectLocation
        set(value) {
            // Set before saving, so setConfig sees the new value.
            field = value
            tracker?.setConfig(this)
        }

    var collectAaid: Boolean = collectAaid
        set(value) {
            field = value
            tracker?.setConfig(this)
        }
}
