/*
 * Checks whether the device meets the permission, provider and Play services needs for geofencing.
 * It records the result in two places: a user property on EventTracker and a flag in
 * EndpointRepository. isEnabled does not re-check the device, so it can lag behind until
 * updateGeofencingCapability runs again.
 */
package com.minevel.aiqua.geofence

import android.content.Context
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.location.LocationSource
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.minevel.common.MinevelLogger

internal class GeofenceMonitor(private val context: Context, private val locationSource: LocationSource){

    // every permission and provider requirement must be met for geofencing
    private fun isGeofencingCapable(): Boolean {
        return (locationSource.hasCoarseLocationPermission() &&
                locationSource.hasFineLocationPermission() &&
                locationSource.hasBackgroundLocationPermission() &&
                locationSource.isGpsEnabled() &&
                locationSource.isNetworkEnabled() &&
                locationSource.isPlayServicesAvailable())
    }

    /**
     * Re-evaluates the device on every call and overwrites both stored values, even when the
     * result has not changed.
     */
    fun updateGeofencingCapability(): Boolean{
        val capability = isGeofencingCapable()
        //save the capability of geofencing
        EventTracker.getInstance(context).setUserProperty("aiq_geofencing_capable", capability)
        EndpointRepository(context).setAiqGeofencingCapable(capability)
        MinevelLogger.Loggers.d("aiq_geofencing_capable: $capability")
        return capability
    }

    /**
     * The capability stored by the last updateGeofencingCapability call.
     */
    fun isEnabled(): Boolean = EndpointRepository(context).getAiqGeofencingCapable()
}
