/*
 * Gson serialization hook that writes RideTracks as a JSON array holding one string per track,
 * with the fields in the same order as the binary layout.
 */
package com.evnovo.hogtools.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RideTracksSerializer implements JsonSerializer<RideTracks> {
    @Override
    public JsonElement serialize(RideTracks src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();
        JsonPrimitive jsonPrimitive;
        for(RideTrack rideTrack : src) {
            // Joins the values with commas. Doubles use Java's default text form, so longitude
            // -122.5, latitude 45.25 and altitude 30 give "-122.5,45.25,30.0," followed by the
            // date as formatted by Synchronize.getUTCDateString.
            jsonPrimitive = new JsonPrimitive(rideTrack.getLongitude() + "," + rideTrack.getLatitude() + "," + rideTrack.getAltitude() + "," + Synchronize.getUTCDateString(rideTrack.getDate()) );
            jsonArray.add(jsonPrimitive);
        }
        return jsonArray;
    }
}
