/*
 * Runs the geofencing paths end to end against a local backend and LocalGeofencingClient. The
 * covered paths are the capability check and its upload, last known locations, fences from the
 * server, failed-registration reports, enter and exit events, and re-registration after boot.
 * setUp grants all three location permissions, enables both providers and sets the Play services
 * result to 0, so each test starts fully capable and then removes one condition. Events are read
 * only after uploads are forced. Tests that need fences call launch, which waits until at least
 * one fence is registered.
 */
package com.minevel.aiqua.geofence

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocalGeofencingClient
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkTestEnv
import com.minevel.aiqua.sdk.location.LocationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AiquaBackend

@RunWith(RobolectricTestRunner::class)
class GeofenceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's LocationManager, whose shadow controls provider state and the last known
     * fixes.
     */
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    private lateinit var backend: AiquaBackend

    @Before
    fun setUp() {
        // A new backend is started for each test and stopped in tearDown.
        backend = SdkTestEnv.startBackend()
        // Clears the fences held by LocalGeofencingClient, so registrations from an earlier test
        // are not counted.
        LocalGeofencingClient.reset()
        // 0 is the Play services success code. Setting it to 1 later makes the services count as
        // missing.
        GoogleApiAvailability.setStandInResult(0)
        shadowOf(app).grantPermissions(*permissions)
        setProviders(true)
    }

    @After
    fun tearDown() = backend.stop()

    private fun setProviders(enabled: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
    }

    /** Flushes while waiting, so the events need not wait for the 15 s upload timer. */
    private fun uploaded(eventName: String): List<JSONObject> {
        // Keeps running the looper until the backend has the event, then returns the events read
        // at that point.
        SdkTestEnv.idleUntil {
            EventTracker.getInstance(app).stopDataCollection()
            backend.events(eventName).isNotEmpty()
        }
        return backend.events(eventName)
    }

    private fun launch() {
        // Starts the SDK and a resumed activity, then waits until a fence is registered. The
        // assert fails the test if the wait ends first.
        SdkTestEnv.initSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(SdkTestEnv.idleUntil { LocalGeofencingClient.getRegisteredGeofences().isNotEmpty() })
    }

    @Test
    fun capabilityIsStoredAndSentAsUserProperty() {
        // Only background location is missing. The user request then carries geofencing=0, and no
        // fence is registered.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        SdkTestEnv.initSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(SdkTestEnv.idleUntil { backend.requests().any { it.startsWith("GET /user?") } })
        assertTrue(backend.requests().first { it.startsWith("GET /user?") }.contains("&geofencing=0&"))
        // The capability is collected just after app_launched, so it may come in a later upload.
        assertTrue(SdkTestEnv.flushUntil { backend.profiles().has("aiq_geofencing_capable") })
        // The profile value is the boolean false.
        assertEquals(false, backend.profiles().get("aiq_geofencing_capable"))
        assertTrue(LocalGeofencingClient.getRegisteredGeofences().isEmpty())
    }

    @Test
    fun capabilityNeedsEveryPermissionProviderAndPlayServices() {
        // The monitor is built directly, so no SDK start is needed.
        val monitor = GeofenceMonitor(app, LocationProvider(app))
        assertTrue(monitor.updateGeofencingCapability())
        // Each permission is denied on its own and then granted back, so each false result comes
        // from that one permission.
        for (permission in permissions) {
            shadowOf(app).denyPermissions(permission)
            assertFalse(permission, monitor.updateGeofencingCapability())
            shadowOf(app).grantPermissions(permission)
        }
        // The same holds for each provider, which is disabled alone and then enabled again.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(locationManager).setProviderEnabled(provider, false)
            assertFalse(provider, monitor.updateGeofencingCapability())
            shadowOf(locationManager).setProviderEnabled(provider, true)
        }
        GoogleApiAvailability.setStandInResult(1) // SERVICE_MISSING
        assertFalse(monitor.updateGeofencingCapability())
    }

    @Test
    fun lastKnownLocationFollowsPermissions() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0 }
        // The last fixes are latitude 1 for GPS and latitude 3 for the network provider.
        shadowOf(locationManager).simulateLocation(fix)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 3.0 })
        val provider = LocationProvider(app)
        assertEquals(1.0, provider.getGpsLocation()!!.latitude, 0.0)
        // Coarse location is still granted after fine is denied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // coarse alone: no GPS fix, the network one still
        assertEquals(null, provider.getGpsLocation())
        assertEquals(3.0, provider.getNetworkLocation()!!.latitude, 0.0)
        // Both fine and coarse are now denied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(null, provider.getNetworkLocation())
    }

    @Test
    fun userServerFencesAreRegisteredAndStored() {
        launch()
        // The server supplies fence 7 with radius 100 at latitude 35.68. The same fence is also
        // stored, and the capability is uploaded as true.
        assertEquals(true, uploaded("geofence_updated").isNotEmpty())
        val fence = LocalGeofencingClient.getRegisteredGeofences().single()
        assertEquals("7", fence.requestId)
        assertEquals(100f, fence.radius, 0f)
        assertEquals(35.68, fence.latitude, 0.0)
        assertEquals(listOf(7), GeofenceStorage(app).getGeofences()!!.map { it.id })
        assertEquals(true, backend.profiles().get("aiq_geofencing_capable"))
    }

    @Test
    fun rejectedFenceIsReportedAndTheOthersStillRegistered() {
        SdkTestEnv.initSdk()
        // Cleared after the SDK start, so only the fence from the config below is counted.
        LocalGeofencingClient.reset()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The config is applied directly with one fence while background permission is missing, so
        // the registration fails.
        GeofenceManager(app).applyGeofenceConfig(JSONObject("""{"geofencing":{"geofences":[
            {"id":1,"name":"A","latitude":1.0,"longitude":2.0,"radius":50}]}}"""))
        val failed = uploaded("geofence_register_failed").single().getJSONObject("parameters")
        // The error is reported by name, together with the fence id and name from the config.
        assertEquals("GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION", failed.getString("error"))
        assertEquals(1, failed.getInt("geofence_id"))
        assertEquals("A", failed.getString("geofence_name"))
        assertTrue(uploaded("geofence_updated").isNotEmpty())
        // the parsed list is stored whether or not registration worked
        assertEquals(listOf("A"), GeofenceStorage(app).getGeofences()!!.map { it.name })
    }

    @Test
    fun transitionLogsEnterAndExitWithLocationAndFence() {
        launch()
        // The location time is given in milliseconds.
        val at = Location("gps").apply { latitude = 35.6801; longitude = 139.7601; time = 12_345_678 }
        LocalGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, at, "7")
        val enter = uploaded("geofence_enter").single().getJSONObject("parameters")
        assertEquals(35.6801, enter.getDouble("latitude"), 0.0)
        // 12_345_678 ms / 1000 gives 12_345 s, with the fraction dropped.
        assertEquals(12_345L, enter.getLong("timestamp")) // seconds
        // The id|lat|lng|radius text comes from the stored fence, 35.68 and 139.76, not from the
        // event location 35.6801.
        assertEquals("7|35.68|139.76|100", enter.getString("geofence_config"))
        assertEquals("Shop", enter.getString("geofence_name"))
        assertEquals(100, enter.getInt("geofence_radius"))
        LocalGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, at, "7")
        // The exit event carries the same fence id.
        assertEquals(7, uploaded("geofence_exit").single().getJSONObject("parameters").getInt("geofence_id"))
    }

    @Test
    fun bootRegistersStoredFencesAgain() {
        launch()
        LocalGeofencingClient.reset() // a reboot drops every registration
        // The boot broadcast makes the stored fences register again, without any new fetch from
        // the server.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(SdkTestEnv.idleUntil { LocalGeofencingClient.getRegisteredGeofences().isNotEmpty() })
        assertEquals("7", LocalGeofencingClient.getRegisteredGeofences().single().requestId)
    }
}
