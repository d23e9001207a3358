// Stand-in for Google Play services location (com.google.android.gms:play-services-location,
// GeofencingEvent), which Maven Central does not serve. It holds only the members this SDK calls. It reads
// the extras Play services puts on the geofence PendingIntent (the stand-in GeofencingClient's delivery puts
// the same keys): transition, triggering geofences, triggering location and gms_error_code.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = geofences;
        this.triggeringLocation = location;
    }

    @SuppressWarnings("deprecation")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> geofences = null;
        ArrayList<Bundle> list = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (list != null) {
            geofences = new ArrayList<>(list.size());
            for (Bundle b : list) {
                geofences.add(new CircularFence(b.getString("id"), b.getDouble("lat"), b.getDouble("lng"),
                        b.getFloat("radius"), b.getInt("transitions"), b.getLong("expiration")));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(errorCode, transition, geofences, location);
    }

    /** The extras Play services sends for a transition of these geofences. */
    static Intent toIntent(int transition, List<Geofence> geofences, Location location) {
        // Play services' public GeofencingEvent has no method that builds such an intent; this
        // stub writes each geofence as a Bundle under the keys fromIntent reads back. No error
        // code is put, so the event read back reports hasError false and getErrorCode -1.
        ArrayList<Bundle> list = new ArrayList<>(geofences.size());
        for (Geofence g : geofences) {
            Bundle b = new Bundle();
            b.putString("id", g.getRequestId());
            b.putDouble("lat", g.getLatitude());
            b.putDouble("lng", g.getLongitude());
            b.putFloat("radius", g.getRadius());
            b.putInt("transitions", g.getTransitionTypes());
            b.putLong("expiration", g.getExpirationTime());
            list.add(b);
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putParcelableArrayListExtra(EXTRA_GEOFENCE_LIST, list);
        if (location != null) intent.putExtra(EXTRA_TRIGGERING_LOCATION, location);
        return intent;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
