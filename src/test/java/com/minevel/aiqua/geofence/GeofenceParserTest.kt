/*
 * Checks, under Robolectric, how geofence JSON becomes fence objects, how those fences persist,
 * and how numeric geofence status codes map to names. The parser test expects only complete object
 * entries to survive, a missing "geofencing" key to give null, and an empty "geofencing" object to
 * give an empty list. The storage test saves parsed fences, then runs the manager on a config that
 * has no "geofencing" key and expects the stored list to be unchanged.
 */
package com.minevel.aiqua.geofence

import com.google.android.gms.location.GeofenceStatusCodes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeofenceParserTest {

    @Test
    fun parsesCompleteEntriesAndDropsTheRest() {
        // The array holds four entries: a complete fence, one with no radius, one whose radius is
        // the string "wide", and a bare string. The assertions below expect only "Shop" to remain.
        val fences = GeofenceParser.parseGeofences(JSONObject("""{"geofencing":{"geofences":[
            {"id":7,"name":"Shop","latitude":35.68,"longitude":139.76,"radius":100},
            {"id":8,"name":"NoRadius","latitude":1.0,"longitude":2.0},
            {"id":9,"name":"BadRadius","latitude":1.0,"longitude":2.0,"radius":"wide"},
            "not an object"]}}"""))!!
        assertEquals(listOf("Shop"), fences.map { it.name })
        // The radius of 100 comes back as an Int.
        assertEquals(100, fences[0].radius)
        // no "geofencing": fences untouched; no "geofences": all removed
        assertNull(GeofenceParser.parseGeofences(JSONObject("{}")))
        // An empty "geofencing" object gives an empty list rather than null.
        assertEquals(0, GeofenceParser.parseGeofences(JSONObject("""{"geofencing":{}}"""))!!.size)
    }

    @Test
    fun storageRoundTripsAndNoGeofencingKeyLeavesItAlone() {
        val storage = GeofenceStorage(RuntimeEnvironment.getApplication())
        // A fresh store answers null until something has been saved.
        assertNull(storage.getGeofences())
        val fences = GeofenceParser.parseGeofences(JSONObject("""{"geofencing":{"geofences":[
            {"id":7,"name":"Shop","latitude":35.68,"longitude":139.76,"radius":100}]}}"""))!!
        storage.saveGeofences(fences)
        // This config carries only an "inapp" section, so the manager should leave the saved
        // fences alone.
        GeofenceManager(RuntimeEnvironment.getApplication()).applyGeofenceConfig(JSONObject("""{"inapp":{}}"""))
        assertEquals(fences, storage.getGeofences())
    }

    @Test
    fun errorCodesHaveNames() {
        // 13 is expected to fall through to the generic unknown-error name. GEOFENCE_NOT_AVAILABLE
        // maps to a name with "SERVICE" in it, not to its constant's name.
        val names = listOf(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES,
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS,
            GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION,
            GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT, 13).map(GeofenceParser::errorCodeToString)
        assertEquals(listOf("GEOFENCE_SERVICE_NOT_AVAILABLE", "GEOFENCE_TOO_MANY_GEOFENCES",
            "GEOFENCE_TOO_MANY_PENDING_INTENTS", "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION",
            "GEOFENCE_REQUEST_TOO_FREQUENT", "GEOFENCE_UNKNOWN_ERROR"), names)
    }
}
