/*
 * Replays a stored ride on a map. onCreate reads the ride's name and track points from the local
 * database through Synchronize, then posts the first step. Each step appends one point to a red
 * polyline and moves the camera there. The step keeps reposting itself through the same Handler
 * until the points run out, and onDestroy removes any step still waiting.
 */
package com.evnovo.hogtools;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.evnovo.hogtools.Data.RideTrack;
import com.evnovo.hogtools.Data.RideTracks;
import com.evnovo.hogtools.Data.Synchronize;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Plays back the ride in the "rideId" extra: its saved track points are added to the route one
 * step at a time, and the camera follows the newest. Playback stops at the last point or when the
 * screen closes.
 */
public class RidePlayerActivity extends ActionBarActivity {
    /**
     * Delay between points. A 100-point ride runs its first step at once and then waits 99 × 500
     * ms, so it plays in about 49.5 seconds.
     */
    private static final long STEP_MILLIS = 500;

    private final Handler handler = new Handler();
    private GoogleMap mMap;
    private Polyline route;
    private RideTracks rideTracks;
    /**
     * Index of the next track point to show, which is also the count already drawn.
     */
    private int played = 0;

    private final Runnable step = new Runnable() {
        public void run() {
            RideTrack track = rideTracks.get(played++);
            LatLng position = new LatLng(track.getLatitude(), track.getLongitude());
            // The point is added to the list and written back with setPoints, so the drawn line
            // gets the new vertex.
            List<LatLng> points = route.getPoints();
            points.add(position);
            route.setPoints(points);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
            // Reposting only while points remain keeps get(played) in range. With 3 points the
            // step runs for indexes 0, 1 and 2 and posts no fourth time.
            if (played < rideTracks.size()) {
                handler.postDelayed(this, STEP_MILLIS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_player);

        String rideId = getIntent().getStringExtra("rideId");
        setTitle(Synchronize.getRideFromDatabase(rideId).getName());

        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        route = mMap.addPolyline(new PolylineOptions().width(5).color(Color.RED));

        rideTracks = Synchronize.getRideTracksFromDatabase(rideId);
        // An empty ride is never started, because the first step would read index 0.
        if (rideTracks.size() > 0) {
            handler.post(step);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a waiting step so that it cannot touch the map after the screen is gone.
        handler.removeCallbacks(step);
        super.onDestroy();
    }
}
