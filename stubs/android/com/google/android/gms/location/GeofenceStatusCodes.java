// Stand-in for Google Play services location (com.google.android.gms:play-services-location,
// GeofenceStatusCodes), which Maven Central does not serve. It holds only the codes this SDK and the
// stand-in GeofencingClient use, with the real values.
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;
    public static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;
    public static final int GEOFENCE_REQUEST_TOO_FREQUENT = 1005;

    private GeofenceStatusCodes() {
    }
}
