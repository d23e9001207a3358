/*
 * Turns geofence broadcasts into tracked events. onReceive drops null contexts, null or failed
 * events and events with no triggering geofences, then passes the event to processGeofencingEvent.
 * That method keeps the broadcast alive while a coroutine loads the stored geofences, matches each
 * trigger to a stored geofence by id and calls logGeofenceTransition. logGeofenceTransition builds
 * a JSON parameter object from the triggering location and the stored geofence and tracks it
 * through EventTracker.
 */
package com.minevel.aiqua.geofence

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.aiqua.geofence.model.CircularGeofence
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.common.MinevelLogger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handle geofencing transition events and log the events
 */
internal class GeofenceBroadcastReceiver : BroadcastReceiver() {

    /**
     * Called only from processGeofencingEvent, only for enter or exit transitions, and only with
     * the stored geofence that matched one trigger.
     */
    @SuppressLint("VisibleForTests")
    private fun logGeofenceTransition(context: Context, geofence: CircularGeofence,
                                      event: GeofencingEvent){

        var geofenceTransitionName = ""
        // The event name and a readable transition label are chosen together; the label appears
        // only in the debug log. Other transitions fall to the else branch, which
        // processGeofencingEvent never reaches because it filters them out first.
        val eventName = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER ->{
                geofenceTransitionName = "GEOFENCE_TRANSITION_ENTER"
                "geofence_enter"
            }
            Geofence.GEOFENCE_TRANSITION_EXIT ->{
                geofenceTransitionName = "GEOFENCE_TRANSITION_EXIT"
                "geofence_exit"
            } else -> ""
        }

        try {
            val triggeringLocation = event.triggeringLocation
            MinevelLogger.Loggers.d("Receive $geofenceTransitionName triggered by geofence:${geofence.id} | ${geofence.name}")
            val params = JSONObject()
            params.put("latitude", triggeringLocation.latitude)
            params.put("longitude", triggeringLocation.longitude)
            params.put("altitude", triggeringLocation.altitude)
            params.put("accuracy", triggeringLocation.accuracy)
            params.put("speed", triggeringLocation.speed)
            // Location time is in milliseconds, and integer division drops the remainder, so
            // 1700000000999 becomes 1700000000.
            params.put("timestamp", triggeringLocation.time/1000) //convert from millis to seconds
            // Packs id, latitude, longitude and radius into one pipe-separated value, alongside
            // the same fields sent separately below.
            params.put("geofence_config", "${geofence.id}|${geofence.latitude}|${geofence.longitude}|${geofence.radius}")
            params.put("geofence_id", geofence.id)
            params.put("geofence_name", geofence.name)
            params.put("geofence_latitude", geofence.latitude)
            params.put("geofence_longitude", geofence.longitude)
            params.put("geofence_radius", geofence.radius)
            EventTracker.getInstance(context).trackEventWithParams(eventName, params)
        }
        catch (e:JSONException){
            // JSONObject.put throws for NaN or infinite numbers; the event is then not tracked and
            // only a warning is logged.
            MinevelLogger.Loggers.w(e, "JSONException in logGeofenceTransitionEvent")
        }
    }

    @SuppressLint("VisibleForTests")
    private fun processGeofencingEvent(context: Context, event: GeofencingEvent) {
        MinevelLogger.Loggers.d("Start processing geofencing event:${event.triggeringGeofences},${event.geofenceTransition}")
        // onReceive returns without waiting for this coroutine; goAsync keeps the broadcast alive until it ends.
        val pendingResult: PendingResult? = goAsync()
        // The coroutine runs on the main dispatcher, so matching and tracking happen on the main
        // thread. invokeOnCompletion finishes the pending result whether the coroutine ends
        // normally, fails, or does no work for another transition.
        CoroutineScope(Dispatchers.Main).launch {
            val triggeringGeofences = event.triggeringGeofences
            val transition = event.geofenceTransition
            // only enter (1) and exit (2) transitions are logged
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                //loading the stored geofences may take a while, so it runs on a separate dispatcher.
                val geofences = withContext(Dispatchers.IO) {
                    GeofenceStorage(context).getGeofences()
                }
                for (geofence in triggeringGeofences) {
                    // Stored geofences match when their id as a string equals its request id. A null result
                    // from storage means no trigger matches.
                    val monitoredGeofence = geofences?.firstOrNull { geo -> geo.id.toString() == geofence.requestId }
                    if (monitoredGeofence != null) {
                        logGeofenceTransition(context, monitoredGeofence, event)
                    } else {
                        MinevelLogger.Loggers.w("No matched geofence in local storage for id: ${geofence.requestId}")
                    }
                }
                MinevelLogger.Loggers.d("Before flushing geofencing events")
                // Runs once per broadcast, after every trigger has been handled, and only for
                // enter or exit transitions.
                EventTracker.getInstance(context).stopDataCollection()
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    @SuppressLint("VisibleForTests")
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            MinevelLogger.Loggers.w("Context in GeofenceBroadcastReceiver is null")
            return
        }
        val geofencingEvent : GeofencingEvent? = GeofencingEvent.fromIntent(intent)
        // A null event ends handling without any log entry.
        if(geofencingEvent==null) return
        // When hasError() is true, the error code is turned into a logged message and nothing is tracked.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceParser.errorCodeToString(geofencingEvent.errorCode)
            MinevelLogger.Loggers.e(errorMessage)
            return
        }
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        // Checked before goAsync, so an empty trigger list never starts the coroutine.
        if (triggeringGeofences.isNullOrEmpty()){
            MinevelLogger.Loggers.e("No geofence trigger found")
            return
        }
        processGeofencingEvent(context, geofencingEvent)
    }
}
