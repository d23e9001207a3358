package com.minevel.aiqua.sdk

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.PersistableBundle
import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase
import com.minevel.aiqua.sdk.repo.EndpointRepository
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test support, not a test. Robolectric's JobScheduler keeps jobs but drops the work enqueued for
 * NotificationJobIntentService, so [CapturingJobScheduler] keeps those intents and [run] hands them
 * to the service as the system would.
 */
object PushWork {
    /**
     * Enqueueing can happen off the test thread while the test reads and clears the list, hence a
     * thread-safe list.
     */
    val queued = CopyOnWriteArrayList<Intent>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun install() {
        SdkTestEnv.reset()
        queued.clear()
    }

    /** Keeps the work that Robolectric's scheduler would drop; used through @Config(shadows). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class CapturingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            // The intent is kept for run(), and success is reported so the caller treats the work
            // as accepted.
            queued += work.intent
            return JobScheduler.RESULT_SUCCESS
        }
    }

    /** Runs the queued work (and the work it queues) on NotificationJobIntentService. */
    fun run() {
        // Work posted to the main looper may enqueue more intents, so the looper is drained before
        // the loop checks the queue.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        while (queued.isNotEmpty()) {
            // A fresh service handles each intent. Intents queued while handling, such as a drip
            // push, are picked up by the same loop.
            val service = Robolectric.buildService(NotificationJobIntentService::class.java).create().get()
            service.onHandleWork(queued.removeAt(0))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }

    /**
     * Only the job id and extras are filled in; the other arguments are null, false or 0.
     */
    fun params(jobId: Int, extras: PersistableBundle = PersistableBundle()) =
        JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null)

    /** The events collected for sending, as the backend will get them. */
    fun events(name: String) = EventStringDatabase.getInstance(app).loadEvents().map { JSONObject(it) }
        .filter { it.optString("eventName") == name }

    fun profile(key: String): Any? = JSONObject(EndpointRepository(app).getProfileAsString()).opt(key)

    /** Puts an image in MediaCache's memory cache, as if it had been downloaded. */
    fun image(url: String) {
        // Reads MediaCache's private static field by name, so renaming bitmapCache breaks this.
        val field = MediaCache::class.java.getDeclaredField("bitmapCache").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(null) as MutableMap<String, android.graphics.Bitmap>)[url] =
            android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888)
    }

    /**
     * Every push in these tests is read back from notification id 281739.
     */
    fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(281739)

    /**
     * extra is inserted right before the closing brace, so it has to start with a comma.
     */
    fun pushJson(id: Long, type: String = "basic", extra: String = "") =
        """{"source":"QG","notificationId":$id,"type":"$type","title":"T$id","message":"M$id"$extra}"""

    fun qg(message: String) = Intent(app, NotificationJobIntentService::class.java).setAction("QG").putExtra("message", message)
}
