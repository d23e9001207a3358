// Stand-in only (no such class in Play services): the GeofencingClient that LocationServices hands out, doing
// what the Play services process does for geofences, in this process.
// - addGeofences keeps each geofence (a request id registered again replaces the old one) with its
//   PendingIntent; it fails the task with ApiException GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION without
//   ACCESS_FINE_LOCATION (and ACCESS_BACKGROUND_LOCATION on API 29+), GEOFENCE_TOO_MANY_GEOFENCES past 100
//   geofences and GEOFENCE_TOO_MANY_PENDING_INTENTS past 5 PendingIntents. removeGeofences(PendingIntent)
//   drops every geofence registered with that PendingIntent.
// - Harness for tests and the example, standing in for the device's location:
//   updateLocation(Location) works out which geofences the location is inside (Location.distanceBetween vs.
//   radius) and sends each geofence's PendingIntent with the GeofencingEvent extras for every ENTER/EXIT it
//   crossed (ENTER for a geofence first seen inside if its request asked INITIAL_TRIGGER_ENTER); expired
//   geofences are dropped. deliverTransition(transition, location, requestIds...) sends a transition for
//   registered geofences directly. getRegisteredGeofences() lists what is registered; reset() clears all.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalGeofencingClient implements GeofencingClient {
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final Context context;
        final int initialTrigger;
        final long registeredAt = SystemClock.elapsedRealtime();
        Boolean inside;

        Registered(Geofence geofence, PendingIntent pendingIntent, Context context, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.context = context;
            this.initialTrigger = initialTrigger;
        }
    }

    private static final Map<String, Registered> registry = new LinkedHashMap<>();

    private final Context context;

    public LocalGeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || (Build.VERSION.SDK_INT >= 29 && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
            source.setException(new ApiException(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION,
                    "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"));
            return source.getTask();
        }
        synchronized (registry) {
            List<PendingIntent> intents = new ArrayList<>();
            int count = 0;
            for (Registered r : registry.values()) {
                if (!intents.contains(r.pendingIntent)) intents.add(r.pendingIntent);
            }
            for (Geofence g : request.getGeofences()) {
                if (!registry.containsKey(g.getRequestId())) count++;
            }
            if (registry.size() + count > MAX_GEOFENCES) {
                source.setException(new ApiException(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES,
                        "GEOFENCE_TOO_MANY_GEOFENCES"));
                return source.getTask();
            }
            if (!intents.contains(pendingIntent) && intents.size() >= MAX_PENDING_INTENTS) {
                source.setException(new ApiException(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS,
                        "GEOFENCE_TOO_MANY_PENDING_INTENTS"));
                return source.getTask();
            }
            for (Geofence g : request.getGeofences()) {
                registry.put(g.getRequestId(), new Registered(g, pendingIntent, context, request.getInitialTrigger()));
            }
        }
        // The task is complete before it is returned, and initial triggers go out on this thread;
        // Play services completes and delivers later.
        source.setResult(null);
        if (lastLocation != null) {
            updateLocation(lastLocation);
        }
        return source.getTask();
    }

    @Override
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registry) {
            registry.values().removeIf(r -> r.pendingIntent.equals(pendingIntent));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---- harness (stand-in only) ----

    private static Location lastLocation;

    public static List<Geofence> getRegisteredGeofences() {
        synchronized (registry) {
            List<Geofence> list = new ArrayList<>();
            for (Registered r : registry.values()) list.add(r.geofence);
            return list;
        }
    }

    public static void reset() {
        synchronized (registry) {
            registry.clear();
            lastLocation = null;
        }
    }

    /** The device is now at this location: send the ENTER/EXIT transitions it causes. */
    public static void updateLocation(Location location) {
        List<Registered> entered = new ArrayList<>();
        List<Registered> exited = new ArrayList<>();
        synchronized (registry) {
            lastLocation = location;
            long now = SystemClock.elapsedRealtime();
            // Expired geofences are dropped only here, when a location arrives, so
            // getRegisteredGeofences may still list them; Play services removes them at expiry by
            // itself.
            registry.values().removeIf(r -> r.geofence.getExpirationTime() != Geofence.NEVER_EXPIRE
                    && now - r.registeredAt > r.geofence.getExpirationTime());
            for (Registered r : registry.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        r.geofence.getLatitude(), r.geofence.getLongitude(), distance);
                boolean inside = distance[0] <= r.geofence.getRadius();
                Boolean before = r.inside;
                r.inside = inside;
                int types = r.geofence.getTransitionTypes();
                if (before == null) {
                    // Only INITIAL_TRIGGER_ENTER is honoured; Play services also sends initial
                    // EXIT and DWELL triggers and later DWELL transitions, which this never sends.
                    if (inside && (r.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                            && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) entered.add(r);
                } else if (inside && !before && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(r);
                } else if (!inside && before && (types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(r);
                }
            }
        }
        send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
        send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
    }

    /** Sends a transition of these registered geofences, triggered at this location. */
    public static void deliverTransition(int transition, Location location, String... requestIds) {
        List<Registered> list = new ArrayList<>();
        synchronized (registry) {
            for (String id : requestIds) {
                Registered r = registry.get(id);
                if (r == null) throw new IllegalArgumentException("No geofence registered with id " + id);
                list.add(r);
            }
        }
        send(transition, list, location);
    }

    /** One intent per PendingIntent, listing its geofences, as Play services sends them. */
    private static void send(int transition, List<Registered> registered, Location location) {
        Map<PendingIntent, List<Registered>> byIntent = new LinkedHashMap<>();
        for (Registered r : registered) {
            List<Registered> group = byIntent.get(r.pendingIntent);
            if (group == null) byIntent.put(r.pendingIntent, group = new ArrayList<>());
            group.add(r);
        }
        for (Map.Entry<PendingIntent, List<Registered>> entry : byIntent.entrySet()) {
            List<Geofence> geofences = new ArrayList<>();
            for (Registered r : entry.getValue()) geofences.add(r.geofence);
            Intent fillIn = GeofencingEvent.toIntent(transition, geofences, location);
            try {
                entry.getKey().send(entry.getValue().get(0).context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (registry) {
                    registry.values().removeIf(r -> r.pendingIntent.equals(entry.getKey()));
                }
            }
        }
    }
}
