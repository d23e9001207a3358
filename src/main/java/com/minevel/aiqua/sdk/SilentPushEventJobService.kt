/*
 * Handles a scheduled job whose extras carry an events JSON array from a silent push; the event
 * names decide whether in-app messages and geofences are refetched. Parsing and the geofencing
 * capability check run on the calling thread, and the fetch runs in a coroutine on
 * Dispatchers.Default after a random delay, with that coroutine ending the job. onStartJob always
 * returns true, so the job stays open until jobFinished is called.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobParameters
import android.app.job.JobService
import com.minevel.aiqua.geofence.GeofenceMonitor
import com.minevel.aiqua.sdk.location.LocationProvider
import com.minevel.common.MinevelLogger.Loggers
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

internal class SilentPushEventJobService : JobService() {

    /**
     * Counts onStartJob calls on this service instance; once it reaches maxRetries, later starts
     * end the job without processing.
     */
    private var retryCount = 0
    private val maxRetries = 3
    private val geofenceEventName = "update_geofences"
    private val inAppEventName = "update_inapps"

    // Waits a random 5 to 10 seconds before fetching
    private suspend fun waitRandomDelay() {
        // The upper bound of nextLong is exclusive, so the base is 0..5000 and the total
        // 5000..10000 ms.
        val delayTime = Random.nextLong(0, 5001) + 5000
        Loggers.d("Delay fetching for ${delayTime}ms")
        delay(delayTime)
    }

    private fun processJob(params: JobParameters?) {
        Loggers.d("Silent push event handler: Job starts")
        val data = params?.extras
        val eventsJson = data?.getString("events")
        // jobFinished with false ends the job at once without asking for a reschedule.
        if (data == null || eventsJson == null) {
            Loggers.d("Invalid silent push payload, finish the job")
            jobFinished(params, false)
            return
        }
        Loggers.d("Events from the silent push: $eventsJson")
        try {
            val events = JSONArray(eventsJson)
            // Names collapse to flags: update_geofences listed three times still sets geofencing
            // once, and unknown names are skipped.
            val eventsToFetch = HashMap<String, Int>()
            for (i in 0 until events.length()) {
                // A non-object element or one without an event key throws JSONException, which
                // drops the whole payload.
                val event = events.getJSONObject(i)
                val eventName = event.getString("event")
                if (eventName == geofenceEventName) {
                    eventsToFetch["geofencing"] = 1
                } else if (eventName == inAppEventName) {
                    eventsToFetch["inapp"] = 1
                }
            }
            val tracker = EventTracker.getInstance(applicationContext)
            val locationProvider = LocationProvider(this)
            val geofenceMonitor = GeofenceMonitor(this, locationProvider)
            val canRunGeofencing = geofenceMonitor.updateGeofencingCapability()

            val fetchInApps = eventsToFetch["inapp"]?.let { it == 1 } ?: false
            // Example: [{"event":"update_geofences"}] with geofencing unavailable gives
            // fetchInApps=false and fetchGeofences=false.
            val fetchGeofences = eventsToFetch["geofencing"]?.let { it == 1 && canRunGeofencing } ?: false
            CoroutineScope(Dispatchers.Default).launch {
                waitRandomDelay()
                tracker?.fetchUserData(fetchInApps, fetchGeofences, null)
                jobFinished(params, false)
            }
            // Returning leaves jobFinished to the coroutine; falling through would end the job
            // before the fetch.
            return
        } catch (exception: JSONException) {
            Loggers.e(exception, "Failed to get events from json")
        } catch (exception: Exception) {
            Loggers.e(exception, "An Exception occurred when running the job")
        }
        jobFinished(params, false)
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (retryCount >= maxRetries) {
            Loggers.e("Max retries reached, finish the job")
            jobFinished(params, false)
        } else {
            retryCount++
            processJob(params)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Loggers.d("Job stopped")
        // Returning true asks the scheduler to reschedule the stopped job.
        return true
    }
}
