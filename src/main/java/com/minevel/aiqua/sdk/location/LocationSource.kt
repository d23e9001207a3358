package com.minevel.aiqua.sdk.location

import android.location.Location

interface LocationSource {
    /**
     * Checks the availability of Google Play service on the device
     */
    fun isPlayServicesAvailable(): Boolean

    /**
     * Checks whether the GPS is enabled
     */
    fun isGpsEnabled(): Boolean

    /**
     * Checks whether the network is enabled
     */
    fun isNetworkEnabled(): Boolean

    /**
     * Checks whether the user has granted the location permission
     */
    fun hasFineLocationPermission(): Boolean
    /**
     * Whether approximate location access is granted.
     */
    fun hasCoarseLocationPermission(): Boolean
    /**
     * Whether location may be read while the app is in the background.
     */
    fun hasBackgroundLocationPermission(): Boolean

    /**
     * Get the location by checking the network
     */
    fun getNetworkLocation(): Location?

    /**
     * Get the location by checking the GPS
     */
    fun getGpsLocation(): Location?
}
