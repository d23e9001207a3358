/*
 * Answers location queries using Android's LocationManager and the Play services availability
 * check. Each getter checks that the needed permission is granted and that its provider is enabled
 * before reading that provider's last known fix. If either check fails, it returns null. No fresh
 * location request is made.
 */
package com.minevel.aiqua.sdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.common.GoogleApiAvailability

class LocationProvider(private val context: Context): LocationSource {
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager


    private fun hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun hasLocationPermission(): Boolean {
        return hasCoarseLocationPermission() || hasFineLocationPermission()
    }

    @Suppress("DEPRECATION")
    override fun isPlayServicesAvailable(): Boolean {
        val apiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        val serviceAvailabilityCode: Int = apiAvailability.isGooglePlayServicesAvailable(context)
        // 0 is ConnectionResult.SUCCESS; any other code, including one saying an update is
        // required, counts as unavailable.
        return serviceAvailabilityCode == 0
    }

    override fun isGpsEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    override fun isNetworkEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    override fun hasFineLocationPermission(): Boolean = hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)

    override fun hasCoarseLocationPermission(): Boolean {
        return hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    override fun hasBackgroundLocationPermission(): Boolean {
        // The separate background permission exists from Android Q onward; on older versions any
        // foreground location permission covers background access.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            hasPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else
            hasLocationPermission()
    }


    @SuppressLint("MissingPermission")
    override fun getNetworkLocation(): Location? = if (hasLocationPermission() && isNetworkEnabled()) locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) else null

    @SuppressLint("MissingPermission")
    override fun getGpsLocation(): Location? = if (hasFineLocationPermission() && isGpsEnabled()) locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
}
