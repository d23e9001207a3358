package com.minevel.aideal

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Singleton class for managing network requests using Android Volley.
 * This RequestManager ensures that only a single instance of RequestQueue is maintained
 * throughout the app's lifecycle.
 */
class RequestManager(val requestQueue: RequestQueue) {

    companion object {
        @Volatile
        private var instance: RequestManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the re-check
         * inside the lock stores only one RequestManager.
         */
        fun getInstance(context: Context): RequestManager {
            return instance ?: synchronized(this) {
                // The application context keeps the queue from holding an Activity for the app's
                // lifetime.
                instance ?: RequestManager(Volley.newRequestQueue(context.applicationContext)).also { instance = it }
            }
        }
    }

    fun <T> add(req: Request<T>) {
        requestQueue.add(req)
    }

    internal fun start() {
        requestQueue.start()
    }
}
