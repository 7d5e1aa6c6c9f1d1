// Replacement for the HogTools web service, which can't be had here: a small HTTP server on this
// machine that keeps its state in memory and answers the endpoints of HogToolsService that the
// app's jobs call. Start it with a port: HogToolsServer 8080 (0 picks a free one).
package com.evnovo.hogtools.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves each request one at a time through the synchronized handle, which routes it in answer by
 * the path segments after "/1_1/" and turns a thrown Failure into its status, or any
 * RuntimeException into a 400 carrying the exception's text. An empty answer is sent with no body.
 * Creating a profile by POST needs no credentials. Every other route first resolves the caller
 * from HTTP Basic credentials, matching the email case-insensitively and the password exactly, and
 * answers 401 when none matches. Profiles, rides, their events and connections are kept in memory
 * in maps keyed by recordId. Accept, decline and delete change a connection's status rather than
 * remove it.
 */
public class HogToolsServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, JsonObject> profiles = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> rides = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Map<String, JsonObject>> rideEvents = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, JsonArray> rideTracks = new HashMap<String, JsonArray>();
    private final Map<String, JsonObject> connections = new LinkedHashMap<String, JsonObject>();

    /** An answer other than 200, with its status. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public HogToolsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HogToolsServer server = new HogToolsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HogTools service replacement on " + server.getAddress());
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            answer = answer(exchange);
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(HttpExchange exchange) throws Failure, IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // The app's address may carry a base path before the version.
        String[] parts = path.substring(path.indexOf("/1_1/") + 1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String collection = parts.length > 1 ? parts[1] : "";
        String id = parts.length > 2 ? parts[2] : null;

        if (method.equals("POST") && collection.equals("profiles") && id == null) {
            return postProfile(body(exchange).getAsJsonObject());
        }
        JsonObject caller = caller(exchange);
        if (collection.equals("profiles") && id != null) {
            JsonObject profile = profile(id);
            if (parts.length == 3) {
                JsonObject copy = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : profile.entrySet()) {
                    if (!entry.getKey().equals("password")) {
                        copy.add(entry.getKey(), entry.getValue());
                    }
                }
                return copy.toString();
            }
            if (!string(caller, "recordId").equals(string(profile, "recordId"))) {
                throw new Failure(403, "Not your profile");
            }
            if (parts.length == 4) {
                return profileConnections(string(profile, "recordId")).toString();
            }
            if (parts[4].equals("invite")) {
                return invite(profile, query.get("toProfileId"), query.get("toEmail"));
            }
            return changeConnection(profile, parts[4], parts[5]);
        }
        if (collection.equals("rides")) {
            if (method.equals("POST") && id == null) {
                return postRides(body(exchange).getAsJsonArray());
            }
            if (id == null) {
                JsonArray found = new JsonArray();
                for (JsonObject ride : rides.values()) {
                    if (string(ride, "profileId").equalsIgnoreCase(query.get("profileId"))) {
                        found.add(ride);
                    }
                }
                return found.toString();
            }
            JsonObject ride = rides.get(id);
            if (parts.length == 3) {
                if (ride == null) {
                    throw new Failure(404, "No ride " + id);
                }
                return ride.toString();
            }
            if (parts[3].equals("rideevents")) {
                JsonArray events = new JsonArray();
                if (rideEvents.containsKey(id)) {
                    for (JsonObject event : rideEvents.get(id).values()) {
                        events.add(event);
                    }
                }
                return events.toString();
            }
            if (parts[3].equals("tracks")) {
                if (method.equals("POST")) {
                    rideTracks.put(id, body(exchange).getAsJsonArray());
                    return "";
                }
                return rideTracks.containsKey(id) ? rideTracks.get(id).toString() : "[]";
            }
        }
        throw new Failure(404, "Unknown " + method + " " + path);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static JsonElement body(HttpExchange exchange) {
        return new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    }

    /** The stored profile whose id or email is given. */
    private JsonObject profile(String idOrEmail) throws Failure {
        for (JsonObject profile : profiles.values()) {
            if (string(profile, "recordId").equalsIgnoreCase(idOrEmail) || string(profile, "email").equalsIgnoreCase(idOrEmail)) {
                return profile;
            }
        }
        throw new Failure(404, "No profile " + idOrEmail);
    }

    /** The profile whose email and password came as HTTP Basic credentials. */
    private JsonObject caller(HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (JsonObject profile : profiles.values()) {
                if (string(profile, "email").equalsIgnoreCase(credentials[0]) && credentials.length == 2
                        && string(profile, "password").equals(credentials[1])) {
                    return profile;
                }
            }
        }
        throw new Failure(401, "Unauthorized");
    }

    private String postProfile(JsonObject profile) throws Failure {
        String email = string(profile, "email");
        if (email.isEmpty() || string(profile, "password").isEmpty()) {
            throw new Failure(400, "A profile needs an email and a password");
        }
        try {
            profile(email);
            throw new Failure(409, "A profile has the email " + email);
        } catch (Failure notFound) {
            if (notFound.status != 404) {
                throw notFound;
            }
        }
        if (string(profile, "recordId").isEmpty()) {
            profile.addProperty("recordId", UUID.randomUUID().toString());
        }
        profiles.put(string(profile, "recordId"), profile);
        return "";
    }

    /** Each ride replaces the stored one with its id; its rideEvents are kept as its events. */
    private String postRides(JsonArray posted) {
        for (JsonElement element : posted) {
            JsonObject ride = element.getAsJsonObject();
            String rideId = string(ride, "recordId");
            JsonElement events = ride.remove("rideEvents");
            if (!rideEvents.containsKey(rideId)) {
                rideEvents.put(rideId, new LinkedHashMap<String, JsonObject>());
            }
            if (events != null) {
                for (JsonElement event : events.getAsJsonArray()) {
                    rideEvents.get(rideId).put(string(event.getAsJsonObject(), "recordId"), event.getAsJsonObject());
                }
            }
            rides.put(rideId, ride);
        }
        return "";
    }

    private JsonArray profileConnections(String profileId) {
        JsonArray found = new JsonArray();
        for (JsonObject connection : connections.values()) {
            if (string(connection, "fromProfileId").equals(profileId) || string(connection, "toProfileId").equals(profileId)) {
                found.add(connection);
            }
        }
        return found;
    }

    private JsonObject newConnection(String fromProfileId, String status) {
        JsonObject connection = new JsonObject();
        connection.addProperty("recordId", UUID.randomUUID().toString());
        connection.addProperty("fromProfileId", fromProfileId);
        connection.addProperty("kind", "Profile");
        connection.addProperty("status", status);
        connection.addProperty("dateCreated", now());
        connection.addProperty("dateLastUpdated", now());
        connections.put(string(connection, "recordId"), connection);
        return connection;
    }

    private static void setTo(JsonObject connection, JsonObject profile) {
        connection.addProperty("toProfileId", string(profile, "recordId"));
        connection.addProperty("toProfileName", string(profile, "name"));
        connection.addProperty("toProfileEmail", string(profile, "email"));
    }

    /** A connection from the profile to the one with that id or email; the given id and the email when none has it. */
    private String invite(JsonObject from, String toProfileId, String toEmail) throws Failure {
        JsonObject connection = newConnection(string(from, "recordId"), "Invite");
        try {
            setTo(connection, profile(toProfileId == null || toProfileId.isEmpty() ? toEmail : toProfileId));
        } catch (Failure notFound) {
            connection.addProperty("toProfileId", toProfileId);
            connection.addProperty("toProfileEmail", toEmail);
        }
        return "";
    }

    /** accept and decline by the invitee, delete by the owner. */
    private String changeConnection(JsonObject profile, String connectionId, String action) throws Failure {
        JsonObject connection = connections.get(connectionId);
        if (connection == null) {
            throw new Failure(404, "No connection " + connectionId);
        }
        String profileId = string(profile, "recordId");
        boolean invitee = string(connection, "toProfileId").equals(profileId) && string(connection, "status").equals("Invite");
        if (action.equals("accept") && invitee) {
            connection.addProperty("status", "Active");
            setTo(newConnection(profileId, "Active"), profile(string(connection, "fromProfileId")));
        } else if (action.equals("decline") && invitee) {
            connection.addProperty("status", "Declined");
        } else if (action.equals("delete") && string(connection, "fromProfileId").equals(profileId)) {
            connection.addProperty("status", "Deleted");
        } else {
            throw new Failure(403, "The connection is not yours to " + action);
        }
        connection.addProperty("dateLastUpdated", now());
        return "";
    }
}
