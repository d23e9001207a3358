/*
 * Registers Firebase push handling when the app process starts and serves no data. On creation it
 * builds an FcmPushHandler, initializes it with the application context, and stores it in
 * PushHandler.pushHandlers under the Firebase key. Every query, insert, update, delete and type
 * call returns null or zero.
 */
package com.minevel.aiqua.sdk.push.fcm

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler

class FcmContentProvider : ContentProvider() {

    /**
     * Initialize app startup dependencies
     */
    override fun onCreate(): Boolean {
        // With no context, onCreate returns false and no handler is registered.
        val applicationContext = context?.applicationContext ?: return false
        Loggers.d("onCreate")
        // An earlier handler under the same key is replaced.
        PushHandler.pushHandlers[PushHandler.PushService.Firebase] = FcmPushHandler().apply {
            initialize(applicationContext)
        }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int = 0
}
