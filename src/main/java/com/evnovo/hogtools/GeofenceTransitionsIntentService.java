/*
 * Turns each geofence transition delivered by Location Services into a notification for the user.
 * The platform runs onHandleIntent on a worker thread, one intent at a time, and stops the service
 * once no intents remain.
 */
package com.evnovo.hogtools;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that Location Services report to the PendingIntent given by
 * GeofencingActivity and GeofencingModel, and tells the user with a notification.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    /**
     * A single fixed id means a new transition's notification replaces one still showing instead
     * of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // On an error, the error code is logged and no notification is shown.
        if (event.hasError()) {
            Log.e("geofencing", "Geofencing error: " + event.getErrorCode());
            return;
        }
        // Any transition other than enter, dwell included, is reported as left.
        String transition = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER ? "entered" : "left";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.navrec)
                .setContentTitle("Geofence")
                .setContentText("You " + transition + " the geofence")
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
