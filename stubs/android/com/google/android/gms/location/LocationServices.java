// Stand-in for Google Play services location (com.google.android.gms:play-services-location,
// LocationServices), which Maven Central does not serve. It holds only the member this SDK calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new LocalGeofencingClient(context);
    }
}
