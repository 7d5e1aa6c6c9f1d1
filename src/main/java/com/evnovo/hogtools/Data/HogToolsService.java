/*
 * Declares the service's REST endpoints, and HogToolsAPI has Retrofit create the implementation
 * from them. Each method returns void and takes a Callback last, so Retrofit runs the request
 * asynchronously and delivers the parsed body or the error through it. Every path starts with
 * /1_1. {id} and {connectionId} are filled from @Path arguments, and @Query values become URL
 * parameters. @Body objects are written as JSON by the Gson converter the client is built with.
 */
package com.evnovo.hogtools.Data;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface HogToolsService {
    /**
     * Only this request declares an explicit JSON Content-Type header.
     */
    @Headers("Content-Type:application/json")
    @GET("/1_1/profiles/{id}")
    void getProfile(@Path("id") String profileId, Callback<Profile> cb);

    @GET("/1_1/profiles/{id}/connections")
    void getProfileConnections(@Path("id") String profileId, @Query("dateLastUpdated") String lastPull,
                               Callback<List<Connection>> cb);
    @POST("/1_1/profiles/")
    void postProfile(@Body Profile profile, Callback<Void> cb);

    @POST("/1_1/profiles/{id}/connections/invite")
    void postCreateConnectionInvite(@Path("id") String profileId, @Query("toProfileId") String toProfileId,
                                    @Query("toEmail") String toEmail,
                                    Callback<Void> callback);

    @POST("/1_1/profiles/{id}/connections/{connectionId}/accept")
    void postAcceptConnectionInvite(@Path("id") String profileId, @Path("connectionId") String connectionId,
                                    Callback<Void> callback);

    @POST("/1_1/profiles/{id}/connections/{connectionId}/decline")
    void postDeclineConnectionInvite(@Path("id") String profileId, @Path("connectionId") String connectionId,
                                     Callback<Void> callback);

    @POST("/1_1/profiles/{id}/connections/{connectionId}/delete")
    void postDeleteConnection(@Path("id") String profileId, @Path("connectionId") String connectionId,
                              Callback<Void> callback);

    @GET("/1_1/places")
    void getPlaces(@Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("radius") Double radius,
                           Callback<Place[]> places);

    @GET("/1_1/places/updatedSince")
    void getPlacesUpdatedSince(@Query("dateLastUpdated") String lastUpdate, Callback<Place[]> cb);

    @GET("/1_1/rides/")
    void getRides(@Query("profileId") String profileId, @Query("dateLastUpdated") String lastPull, Callback<List<Ride>> rides);

    @GET("/1_1/rides/{id}")
    void getRide(@Path("id") String rideId, Callback<Ride> rides);

    @GET("/1_1/rides/{id}/rideevents")
    void getRideEvents(@Path("id") String rideId, @Query("dateLastUpdated") String lastPull, Callback<List<RideEvent>> cb);

    /**
     * Tracks travel as a JSON array of strings, one per point, rather than as objects; HogToolsAPI
     * converts them in both directions.
     */
    @GET("/1_1/rides/{id}/tracks")
    void getRideTracks(@Path("id") String rideId, @Query("dateLastUpdated") String lastPull, Callback<String[]> cb);

    @POST("/1_1/rides/")
    void postRides(@Body List<Ride> rides, Callback<Void> cb);

    @GET("/1_1/rides/{id}/connections")
    void getRideConnections(@Path("id") String rideId, @Query("dateLastUpdated") String lastPull, Callback<String[]> cb);

    @POST("/1_1/rides/{id}/connections")
    void postRideConnections(@Path("id") String rideId, @Body List<Connection> connections, Callback<Void> cb);

    @POST("/1_1/rides/{id}/tracks")
    void postRideTracks(@Path("id") String rideId, @Body String[] data, Callback<Void> cb);
}
