/*
 * Builds the broadcast PendingIntent to GeofenceBroadcastReceiver that GeofenceManager passes both
 * when adding and when removing geofences.
 */
package com.minevel.aiqua.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object GeofencePendingIntents {

    fun getPendingIntent(context: Context): PendingIntent {

        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // Every call uses request code 1 with the same explicit intent, so each call matches the
        // same PendingIntent and removal covers earlier registrations.
        return PendingIntent.getBroadcast(
            context,
            1,
            intent,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_MUTABLE
            } // FLAG_MUTABLE is required on SDK 31+
        )
    }
}
