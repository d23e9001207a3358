/*
 * After a device reboot, re-registers the geofences kept in GeofenceStorage through
 * GeofenceManager, but only when GeofenceMonitor reports that geofencing can run.
 */
package com.minevel.aiqua.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.aiqua.geofence.GeofenceManager
import com.minevel.aiqua.geofence.GeofenceMonitor
import com.minevel.aiqua.geofence.GeofenceStorage
import com.minevel.aiqua.sdk.location.LocationProvider

internal class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other broadcast action, or a null context, is ignored.
        if (Intent.ACTION_BOOT_COMPLETED != intent?.action || context == null) {
            return
        }

        val locationProvider = LocationProvider(context)
        val geofenceMonitor = GeofenceMonitor(context, locationProvider)
        if (!geofenceMonitor.updateGeofencingCapability()) {
            return
        }

        val geofenceStorage = GeofenceStorage(context)
        // A null result means nothing is stored, so there is nothing to restore.
        val storedGeofences = geofenceStorage.getGeofences() ?: return
        val geofenceManager = GeofenceManager(context)
        geofenceManager.updateGeofences(storedGeofences)
    }
}
