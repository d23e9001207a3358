/*
 * Hands a silent push's events payload to Android's JobScheduler, so that
 * SilentPushEventJobService processes it later once any network is available. The raw events
 * string travels in the job's PersistableBundle extras under the key "events". Input that is null,
 * empty or exactly "[]" is logged and dropped before anything is scheduled. Scheduling failures
 * and exceptions are only logged and never thrown to the caller.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle

import com.minevel.common.MinevelLogger

class JobSchedulerSilentPushHandler(private val context: Context) : SilentPushHandler {
    /**
     * Initial retry delay in milliseconds; with the exponential policy, JobScheduler grows it on
     * each reschedule the job service requests.
     */
    private val backoffMillis: Long = 30000

    override fun handleSilentPush(events: String?) {
        if (events.isNullOrEmpty() || events == "[]") {
            MinevelLogger.Loggers.e("There are no events in data, skip it")
            return
        }
        try {
            // Obtain JobScheduler instance
            val jobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val bundle = PersistableBundle().apply {
                putString("events", events)
            }

            // Build JobInfo
            val componentName = ComponentName(context, SilentPushEventJobService::class.java)
            // Fixed job id: scheduling again with the same id replaces any still-pending job with
            // this id, so only the latest events payload waits to run.
            val jobInfo = JobInfo.Builder(73635610, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // Require network
                .setExtras(bundle)
                .setBackoffCriteria(backoffMillis, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()

            // Schedule the job
            val result = jobScheduler.schedule(jobInfo)
            if (result == JobScheduler.RESULT_SUCCESS) {
                MinevelLogger.Loggers.d("Job scheduled successfully")
            } else {
                MinevelLogger.Loggers.e("Job scheduling failed")
            }
        } catch (e: Exception) {
            MinevelLogger.Loggers.e(e, "Failed to init JobScheduler or schedule the job")
        }
    }
}
