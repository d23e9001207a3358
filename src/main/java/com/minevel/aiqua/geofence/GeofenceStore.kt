/*
 * Storage contract through which GeofenceManager saves each parsed geofence list.
 */
package com.minevel.aiqua.geofence

import com.minevel.aiqua.geofence.model.CircularGeofence

interface GeofenceStore {

    fun saveGeofences(circularGeofences: List<CircularGeofence>)

    fun getGeofences(): List<CircularGeofence>?
}
