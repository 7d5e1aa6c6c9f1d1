/*
 * Gson deserialization hook for RideTracks. The JSON must be an array, since getAsJsonArray throws
 * IllegalStateException for any other element. The result is built with a null parent, so its weak
 * reference never resolves to a Ride.
 */
package com.evnovo.hogtools.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RideTracksDeserializer implements JsonDeserializer<RideTracks> {

    @Override
    public RideTracks deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // TODO - deserialize tracks, make sure to assign parent to ride
        RideTracks newRideTracks = new RideTracks(null);
        JsonArray jsonArray = json.getAsJsonArray();
        for(JsonElement element : jsonArray) {
        }

        return newRideTracks;
    }
}
