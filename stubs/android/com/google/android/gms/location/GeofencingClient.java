// Stand-in for Google Play services location (com.google.android.gms:play-services-location,
// GeofencingClient; an interface since release 21), which Maven Central does not serve. It holds only the
// members this SDK calls. LocationServices.getGeofencingClient returns the stand-in LocalGeofencingClient.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public interface GeofencingClient {
    Task<Void> addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent);

    Task<Void> removeGeofences(PendingIntent pendingIntent);
}
