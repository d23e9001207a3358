/*
 * Queues analytics events in EventStringDatabase and keeps profile and user-detail values in
 * memory, mirrored to EndpointRepository, then uploads them in batches. A single-thread scheduler
 * calls flush at a fixed rate, and addEvent also calls it once 100 events are stored. flush builds
 * a payload under the lock, empties the in-memory maps and sends the payload with DataSender. On
 * success, the sent events and any stored values still equal to what was sent are removed. On
 * failure, the sent profile and details are merged back under any values set in the meantime. The
 * flushing flag keeps at most one upload in flight.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DataCollector(
    private val context: Context,
    restClient: RestClient,
    initialDelay: Long,
    period: Long,
    eventDatabase: EventStringDatabase
) {
    private val dataSender: DataSender
    private val lock: ReentrantLock = ReentrantLock()

    private val preferenceRepository: EndpointRepository

    /**
     * These are the in-memory profile and user details. buildPayload empties them, so between
     * flushes they hold only keys set or restored since the last payload.
     */
    private var cachedProfile: JSONObject
    private var cachedUserDetails: JSONObject
    private val eventDatabase: EventStringDatabase
    private val initialDelay: Long
    private val period: Long
    private val scheduler: ScheduledThreadPoolExecutor
    private var flushTask: ScheduledFuture<*>? = null
    /**
     * The flag is true from the start of flush until a send callback resets it, and while it is
     * true any further flush call returns at once.
     */
    private var flushing: Boolean = false

    init {
        dataSender = DataSender(context, restClient)
        preferenceRepository = EndpointRepository(context)

        flushing = false
        // JSONObject throws on a stored string that is not valid JSON, which makes construction
        // fail.
        cachedProfile = JSONObject(preferenceRepository.getProfileAsString())
        cachedUserDetails = JSONObject(preferenceRepository.getUserDetailsAsString())

        scheduler = ScheduledThreadPoolExecutor(1)
        this.initialDelay = initialDelay
        this.period = period
        this.eventDatabase = eventDatabase

        // It is called last so that every field the scheduled flush reads is assigned before the
        // flush can run.
        scheduleFlush()
    }

    // Clears entries of data whose values still match the snapshot that was sent
    private fun removeUnchanged(data: JSONObject, dataSnapshot: JSONObject): JSONObject? {
        // Values are compared by toString. A key sent as "A" and still "A" is removed, because
        // org.json drops a key put with null. A key changed to "B" since the upload is kept for
        // the next flush. On any error this returns null, and the caller then leaves storage
        // untouched.
        return try {
            for (key in dataSnapshot.keys()) {
                val storedValue = data.opt(key)
                if (storedValue == null) {
                    continue
                }
                if (dataSnapshot.opt(key).toString() == storedValue.toString()) {
                    data.put(key, null)
                }
            }
            data
        } catch (e: Throwable) {
            MinevelLogger.e(e)
            null
        }
    }

    private fun scheduleFlush() {
        // This guard keeps a single periodic task, and the delay and period are counted in
        // seconds.
        if (flushTask != null) {
            return
        }
        flushTask = scheduler.scheduleAtFixedRate(
            { flush() },
            initialDelay,
            period,
            TimeUnit.SECONDS
        )
    }

    // Puts the profile and user details of a failed upload back, under values set since, so the
    // next flush sends them again
    private fun restoreUnsent(payload: JSONObject) {
        lock.withLock {
            try {
                cachedProfile = merge(payload.optJSONObject("profiles"), cachedProfile)
                cachedUserDetails = merge(payload.optJSONObject("user_details"), cachedUserDetails)
                preferenceRepository.setProfileAsString(cachedProfile.toString())
                preferenceRepository.setUserDetailsAsString(cachedUserDetails.toString())
            } catch (e: Throwable) {
                MinevelLogger.e(e, "Failed to restore unsent data")
            }
        }
    }

    private fun merge(older: JSONObject?, newer: JSONObject): JSONObject {
        // older is copied through toString, so it is not modified, and keys in newer win: older
        // {a:1,b:2} and newer {b:3} give {a:1,b:3}.
        val result = JSONObject(older?.toString() ?: "{}")
        for (key in newer.keys()) {
            result.put(key, newer.get(key))
        }
        return result
    }

    fun clearUserDetails() {
        lock.withLock {
            // Only the in-memory copy is cleared, and preferences keep their stored details.
            cachedUserDetails = JSONObject()
        }
    }

    fun <T> setProfile(key: String, value: T) {
        lock.withLock {
            try {
                // put throws for values org.json rejects, such as NaN doubles. The error is logged
                // and the profile stays as it was before that put.
                cachedProfile.put(key, value)
                preferenceRepository.setProfileAsString(cachedProfile.toString())
            } catch (e: Throwable) {
                MinevelLogger.e(e, "Failed to set profile data")
            }
        }
    }

    fun addEvent(event: JSONObject) {
        try {
            val timestamp = System.currentTimeMillis()

            val uuid = UUID.randomUUID().toString()
            event.put("uuid", uuid)
            // qgts is the time in whole seconds, so 12345678 ms becomes 12345.
            event.put("qgts", timestamp / 1000)

            eventDatabase.insertEvent(event, timestamp)
        } catch (e: Throwable) {
            MinevelLogger.e(e, "Failed to add event")
        }

        // This check runs even when the insert failed, and once 100 or more events are stored it
        // flushes on the caller's thread.
        if (eventDatabase.count() >= 100) {
            flush()
        }
    }

    fun clearAllData() {
        lock.withLock {
            cachedProfile = JSONObject()
            cachedUserDetails = JSONObject()
        }
    }

    fun setUserDetails(json: JSONObject) {
        lock.withLock {
            try {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    cachedUserDetails.put(key, json.get(key))
                }
                preferenceRepository.setUserDetailsAsString(cachedUserDetails.toString())
            } catch (e: Throwable) {
                MinevelLogger.e(e, "Failed to set user details")
            }
        }
    }

    fun getUserId(): Long {
        return BundleUtil.getUserId(context)
    }

    fun removeSentData(dataPoints: JSONObject) {
        // Events are deleted by the string form they had in the payload. Profile and details are
        // then pruned against what preferences hold now, not against the in-memory maps.
        val events = dataPoints.optJSONArray("events") ?: JSONArray()
        events.let {
            for (i in 0 until it.length()) {
                val event = it.get(i).toString()
                eventDatabase.deleteEvent(event)
            }
        }
        val profileData = JSONObject(preferenceRepository.getProfileAsString())
        val profiles = dataPoints.optJSONObject("profiles") ?: JSONObject()
        removeUnchanged(profileData, profiles)?.let {
            preferenceRepository.setProfileAsString(it.toString())
        }

        val userDetailsData = JSONObject(preferenceRepository.getUserDetailsAsString())
        val userDetails = dataPoints.optJSONObject("user_details") ?: JSONObject()
        removeUnchanged(userDetailsData, userDetails)?.let {
            preferenceRepository.setUserDetailsAsString(it.toString())
        }
    }

    fun buildPayload(): JSONObject {
        return lock.withLock {
            try {
                val eventPayload = JSONArray()
                eventDatabase.loadEvents().forEach {
                    eventPayload.put(JSONObject(it))
                }

                val profilePayload = JSONObject()
                val profileKeys = cachedProfile.keys()
                while (profileKeys.hasNext()) {
                    val key = profileKeys.next()
                    profilePayload.put(key, cachedProfile.opt(key))
                }

                val userDetailsPayload = JSONObject()
                val userDetailsKeys = cachedUserDetails.keys()
                while (userDetailsKeys.hasNext()) {
                    val key = userDetailsKeys.next()
                    userDetailsPayload.put(key, cachedUserDetails.opt(key))
                }

                // With no events, profile or details, an empty object is returned and flush skips
                // the upload.
                if (eventPayload.length() + profilePayload.length() + userDetailsPayload.length() == 0) {
                    return@withLock JSONObject()
                }

                val payload = JSONObject()
                payload.put("userId", getUserId())
                payload.put("device", "android")
                payload.put("events", eventPayload) // Json of events
                payload.put("profiles", profilePayload) // Json of profile
                payload.put("user_details", userDetailsPayload)

                // The lock is reentrant, so this nested withLock does not block. Events are not
                // deleted here; they stay in the database until removeSentData runs after a
                // successful send.
                clearAllData()

                payload
            } catch (e: Throwable) {
                MinevelLogger.e(e)
                JSONObject()
            }
        }
    }

    @Synchronized
    fun flush() {
        if (flushing) {
            MinevelLogger.i("The current batch of data had been collected. This collection request is skipped to avoid duplicated data.")
            return
        }
        flushing = true

        val payload = buildPayload()
        if (payload.length() == 0) {
            flushing = false
            return
        }

        MinevelLogger.d("Sending data to server")

        dataSender.sendData(payload, { success ->
            if (success) {
                MinevelLogger.d("Sending data to server success")
                removeSentData(payload)
                flushing = false
            }
        }, { error ->
            MinevelLogger.w(error, "Failed to send data to server")
            restoreUnsent(payload)
            flushing = false
        })
    }
}
