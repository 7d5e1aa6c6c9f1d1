// Stand-in for Google Play services (a host app on the device), written for HogTools: only the members the app calls.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the fences added with each PendingIntent and watches Android's LocationManager (GPS
 * provider) for fixes that cross them; each crossing that a fence asks for sends its PendingIntent
 * with what GeofencingEvent.fromIntent reads back.
 */
public class GeofencingApi {
    private final Map<PendingIntent, Monitor> monitors = new HashMap<PendingIntent, Monitor>();

    /** As the service does, fences are refused to an app without the ACCESS_FINE_LOCATION permission. */
    private static void checkPermission(GoogleApiClient client) {
        if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs the ACCESS_FINE_LOCATION permission");
        }
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        checkPermission(client);
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(GeofencingEvent.GEOFENCE_NOT_AVAILABLE));
        }
        Monitor monitor = monitors.get(pendingIntent);
        if (monitor == null) {
            monitor = new Monitor(client.getContext(), pendingIntent);
            monitors.put(pendingIntent, monitor);
            client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, monitor, Looper.getMainLooper());
        }
        for (Geofence geofence : request.geofences) {
            // A fence whose request ID is already registered is added again beside the old one in
            // this stub, and both are watched; Play services replaces the old fence with the new
            // one.
            monitor.fences.add(geofence);
            monitor.initialEnter.put(geofence, request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkPermission(client);
        Monitor monitor = monitors.remove(pendingIntent);
        if (monitor != null) {
            client.getLocationManager().removeUpdates(monitor);
        }
        return new PendingResult<Status>(new Status(0));
    }

    private static class Monitor implements android.location.LocationListener {
        final Context context;
        final PendingIntent pendingIntent;
        final List<Geofence> fences = new ArrayList<Geofence>();
        final Map<Geofence, Boolean> initialEnter = new HashMap<Geofence, Boolean>();
        final Map<Geofence, Boolean> inside = new HashMap<Geofence, Boolean>();

        Monitor(Context context, PendingIntent pendingIntent) {
            this.context = context;
            this.pendingIntent = pendingIntent;
        }

        public void onLocationChanged(Location location) {
            boolean entered = false;
            boolean exited = false;
            for (Geofence fence : fences) {
                float[] distance = new float[1];
                Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance);
                boolean isInside = distance[0] <= fence.radius;
                Boolean wasInside = inside.put(fence, isInside);
                if (wasInside == null) {
                    // The first fix: with an initial enter trigger, being inside counts as entering.
                    wasInside = initialEnter.get(fence) ? false : isInside;
                }
                if (wasInside != isInside) {
                    int transition = isInside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((fence.transitionTypes & transition) != 0) {
                        entered |= isInside;
                        exited |= !isInside;
                    }
                }
            }
            if (entered) {
                // The intent carries only the transition in this stub; Play services also sends
                // the fences that were crossed and the triggering location.
                sendIntent(new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER));
            }
            if (exited) {
                sendIntent(new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
            }
        }

        private void sendIntent(Intent intent) {
            try {
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        /** Location turned off: the fences can't be watched, as the service reports it. */
        public void onProviderDisabled(String provider) {
            sendIntent(new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofencingEvent.GEOFENCE_NOT_AVAILABLE));
        }
    }
}
