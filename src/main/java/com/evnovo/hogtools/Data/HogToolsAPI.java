/*
 * Builds a Retrofit REST client for the sync service and offers one method per remote call, most
 * of which hand their arguments and callback straight to HogToolsService. The constructor reads
 * the endpoint and credentials from Synchronize once, so a change to either needs a new instance.
 * When both username and password are non-empty, every request carries a Basic Authorization
 * header. Ride tracks are the exception to plain forwarding: they travel as arrays of
 * comma-separated text lines, which getRideTracks parses and postRideTracks writes.
 */
package com.evnovo.hogtools.Data;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class HogToolsAPI {
    /**
     * Package-visible proxy created by restAdapter. Calls on it run asynchronously and report
     * through their Callback.
     */
    HogToolsService service;
    private RestAdapter restAdapter;
    /**
     * RideTracks bodies go through RideTracksSerializer, and every Date uses this pattern. Z
     * writes the zone as a numeric offset such as +0000.
     */
    private Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(RideTracks.class, new RideTracksSerializer())
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                    .create();

    public HogToolsAPI() {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(Synchronize.getServiceAddress());
        builder.setConverter(new GsonConverter(gson));
        // BASIC keeps the Authorization header out of the log
        builder.setLogLevel(RestAdapter.LogLevel.BASIC);

        final String username = Synchronize.getUsername();
        final String password = Synchronize.getPassword();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            String authString = username + ":" + password;
            // NO_WRAP keeps the Base64 text on one line, since a line break would split the header
            // value. The header is built once here and reused by every request.
            final String authorization = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
            builder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("Authorization", authorization);
                }
            });
        }

        restAdapter = builder.build();
        service = restAdapter.create(HogToolsService.class);
    }

    public void getProfile(String profileId, Callback<Profile> profileCb) {
        service.getProfile(profileId, profileCb);
    }

    public void getProfileConnections(String profileId, String dateLastUpdated, Callback<List<Connection>> listCallback) {
        service.getProfileConnections(profileId, dateLastUpdated, listCallback);
    }

    public void postProfile(Profile profile, Callback<Void> cb) {
        service.postProfile(profile, cb);
    }

    public void postCreateConnectionInvite(String fromProfileId, String toProfileId, String toEmail, Callback<Void> callback) {
        service.postCreateConnectionInvite(fromProfileId, toProfileId, toEmail, callback);
    }

    public void postAcceptConnection(String fromProfileId, String connectionId, Callback<Void> callback) {
        service.postAcceptConnectionInvite(fromProfileId, connectionId, callback);
    }

    public void postDeclineConnection(String fromProfileId, String connectionId, Callback<Void> callback) {
        service.postDeclineConnectionInvite(fromProfileId, connectionId, callback);
    }

    public void postDeleteConnection(String fromProfileId, String connectionId, Callback<Void> callback) {
        service.postDeleteConnection(fromProfileId, connectionId, callback);
    }

    public void getPlaces(Double latitude, Double longitude, Double radius, Callback<Place[]> listCallback) {
        service.getPlaces(latitude, longitude, radius, listCallback);
    }

    public void getPlacesUpdatedSince(String lastUpdate, Callback<Place[]> listCallback) {
        service.getPlacesUpdatedSince(lastUpdate, listCallback);
    }

    public void getRides(String profileId, String dateLastUpdated, Callback<List<Ride>> listCallback) {
        service.getRides(profileId, dateLastUpdated, listCallback);
    }

    public void getRide(String rideId, Callback<Ride> rideCallback) {
        service.getRide(rideId, rideCallback);
    }

    public void postRides(List<Ride> rides, Callback<Void> cb) {
        service.postRides(rides, cb);
    }

    public void getRideEvents(String rideId, String dateLastUpdated, Callback<List<RideEvent>> listCallback) {
        service.getRideEvents(rideId, dateLastUpdated, listCallback);
    }

    public void getRideTracks(String rideId, String dateLastUpdated, final Callback<List<RideTrack>> callback) {
        // Adapts the String[] the service returns into RideTrack objects before the caller's
        // callback sees them; failures pass through unchanged.
        Callback<String[]> cb = new Callback<String[]>() {
            @Override
            public void success(String[] lines, Response response) {
                ArrayList<RideTrack> tracks = new ArrayList<RideTrack>();
                for (String line: lines) {
                    // Fields are positional: longitude, latitude, altitude, then date, the order
                    // postRideTracks writes. For "10.500000,52.100000,35.000000,<date>" the track
                    // gets longitude 10.5, latitude 52.1 and altitude 35.0. A line with fewer than
                    // four fields, or a number Double.parseDouble rejects, throws here inside
                    // success, so callback.failure is not called for it.
                    String[] fields = line.split(",");
                    RideTrack track = new RideTrack();
                    track.setLongitude(Double.parseDouble(fields[0]));
                    track.setLatitude(Double.parseDouble(fields[1]));
                    track.setAltitude(Double.parseDouble(fields[2]));
                    track.setDate(Synchronize.getUTCDate(fields[3]));
                    tracks.add(track);
                }
                callback.success(tracks, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        };
        service.getRideTracks(rideId, dateLastUpdated, cb);
    }

    public void postRideTracks(String rideId, RideTracks tracks, Callback<Void> cb) {
        // Each point becomes one comma-separated line "longitude,latitude,altitude,date", the order
        // getRideTracks reads. With %f every number keeps six decimals, for example 52.100000. An
        // empty RideTracks posts an empty array.
        String[] lines = new String[tracks.size()];
        for(int i = 0; i < tracks.size(); i++) {
            RideTrack track = tracks.get(i);
            // Locale.US keeps '.' as decimal separator so the ',' field separator stays unambiguous
            lines[i] = String.format(Locale.US, "%f,%f,%f,%s", track.getLongitude(), track.getLatitude(), track.getAltitude(), Synchronize.getUTCDateString(track.getDate()));
        }
        service.postRideTracks(rideId, lines, cb);
    }
}
