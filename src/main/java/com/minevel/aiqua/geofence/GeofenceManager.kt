/*
 * Replaces the geofences registered with Play services by a list parsed from a JSON config, and
 * saves that list to the store. applyGeofenceConfig parses the JSON and starts updateGeofences.
 * updateGeofences runs a coroutine on the injected dispatcher that first removes every geofence
 * tied to the shared broadcast PendingIntent. Only if that removal succeeds does it register each
 * new geofence in its own request and emit a "geofence_updated" event. A registration that fails
 * with an ApiException is reported as a "geofence_register_failed" event with a readable status
 * name.
 */
package com.minevel.aiqua.geofence

import android.annotation.SuppressLint
import android.content.Context
import com.minevel.aiqua.geofence.model.CircularGeofence
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.common.MinevelLogger
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class GeofenceManager(
    private val context: Context,
    private val geofencingClient: GeofencingClient,
    private val dispatcher: CoroutineDispatcher,
    private val geofenceStorage: GeofenceStore
) {

    /**
     * Fills the dependencies with the Play services geofencing client, Dispatchers.IO and a
     * GeofenceStorage built from the same context.
     */
    constructor(context: Context) : this(// Public constructor
        context,
        LocationServices.getGeofencingClient(context),
        Dispatchers.IO,
        GeofenceStorage(context)
    )

    /**
     * registerGeofences passes a one-element list, so every geofence gets its own request and
     * task, and one rejection does not block the others.
     */
    private fun buildGeofencingRequest(geofences: List<Geofence>): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER) //Trigger immediately upon registration if the user is already inside the geofence.
            addGeofences(geofences)
        }.build()
    }

    @SuppressLint("MissingPermission")
    private suspend fun registerGeofences(geofences: List<CircularGeofence>) {
        // Lint's location-permission check is suppressed and no permission is checked here. Any
        // exception other than ApiException ends the whole loop in this outer catch, so the
        // remaining geofences are skipped.
        try {
            // This returns normally, so updateGeofences still sends geofence_updated after an
            // empty list has cleared all geofences.
            if (geofences.isEmpty()) {
                MinevelLogger.e("Geofence array is empty, skip registering")
                return
            }
            // This is the same PendingIntent that deregisterGeofences removes by, so the next
            // update clears what is added here.
            val geofencePendingIntent = GeofencePendingIntents.getPendingIntent(context)
            geofences.forEach { geofence: CircularGeofence ->
                val geofenceToAdd = toGeofence(geofence) ?: return@forEach
                val request = buildGeofencingRequest(listOf(geofenceToAdd))
                try {

                    val task: Task<Void>? =
                        geofencingClient.addGeofences(request, geofencePendingIntent)

                    if (task == null) {
                        MinevelLogger.e("The task for adding geofences is null")
                        return@forEach // Exit if task is null
                    }

                    // await suspends until Play services finishes. A failed task rethrows its
                    // exception here, which is how an ApiException reaches the inner catch.
                    task.await()

                    MinevelLogger.d("Geofence: $geofenceToAdd has been registered successfully")

                } catch (e: ApiException) {
                    // For example, a GEOFENCE_TOO_MANY_GEOFENCES status becomes that name. Any
                    // unmapped code becomes GEOFENCE_UNKNOWN_ERROR.
                    val errorCodeString =
                        GeofenceParser.errorCodeToString(e.statusCode)
                    MinevelLogger.e(
                        e,
                        "Failed to add geofence: $errorCodeString"
                    )
                    reportRegisterFailure(geofence, errorCodeString)
                }
            }
        } catch (e: Exception) {
            MinevelLogger.e(
                e,
                "Failed to add geofences: ${e.message}"
            )
        }
    }

    /**
     * Returns true only when the removal task completes without error. A null task or any
     * exception gives false, and then updateGeofences registers nothing.
     */
    private suspend fun deregisterGeofences(): Boolean {
        return try {
            val geofencePendingIntent = GeofencePendingIntents.getPendingIntent(context)
            val task: Task<Void>? = geofencingClient.removeGeofences(geofencePendingIntent)

            if (task == null) {
                MinevelLogger.e("The task for removing geofences is null")
                return false
            }

            task.await()

            MinevelLogger.d("Geofences have been successfully removed")
            true
        } catch (e: Exception) {
            MinevelLogger.e(
                e,
                "Exception occurred when removing geofences: ${e.message}"
            )
            false
        }
    }

    @SuppressLint("VisibleForTests")
    private fun toGeofence(geofence: CircularGeofence): Geofence? {
        return try {
            Geofence.Builder()
                .setRequestId(geofence.id.toString())
                .setCircularRegion(
                    geofence.latitude,
                    geofence.longitude,
                    geofence.radius.toFloat()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        } catch (e: Exception) {
            MinevelLogger.e(
                e,
                "Exception occurred when converting CircularGeofence to Geofence"
            )
            null
        }
    }

    private fun notifyGeofenceUpdated() {
        EventTracker.getInstance(context).trackSimpleEvent("geofence_updated")
    }

    @SuppressLint("VisibleForTests")
    private fun reportRegisterFailure(geofence: CircularGeofence, error: String) {
        // The failure event carries the geofence id, its name and the status name.
        val json = JSONObject()
        json.put("geofence_id", geofence.id)
            .put("geofence_name", geofence.name)
            .put("error", error)
        EventTracker.getInstance(context).trackEventWithParams("geofence_register_failed", json)
    }

    /**
     * Nothing happens when the parser returns null. The save runs as soon as the update is
     * launched, without waiting for removal or registration, so the stored list can differ from
     * what is actually registered.
     */
    fun applyGeofenceConfig(jsonObject: JSONObject) {
        GeofenceParser.parseGeofences(jsonObject)?.let {
            updateGeofences(it)
            geofenceStorage.saveGeofences(it)
        }
    }

    fun updateGeofences(circularGeofences: List<CircularGeofence>) {
        // Each call launches in a new scope that nothing keeps or cancels, so overlapping calls
        // run their remove and register steps independently.
        CoroutineScope(dispatcher).launch {
            // If removal fails, the old geofences stay, the new ones are not added and no updated
            // event is sent.
            val shouldRegister = deregisterGeofences()
            if (shouldRegister) {
                registerGeofences(circularGeofences)
                notifyGeofenceUpdated()
            }
        }.invokeOnCompletion {
            MinevelLogger.d("Job for updating geofences is done")
        }
    }

}
