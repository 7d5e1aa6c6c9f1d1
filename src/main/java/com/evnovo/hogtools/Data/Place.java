/*
 * Gives the Places table its name and builds the content URIs that reach it through the app's
 * DatabaseProvider authority, one for the whole table and one for a single row; the private fields
 * hold one place's values.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Date;

/**
 * One row of the Places table, and a place as the service sends it.
 */
public class Place {
    public final static String TABLENAME = "Places";

    public static Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME);
        return builder.build();
    }

    public static Uri getUri(String recordId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evnovo.hogtools.Data.DatabaseProvider")
                .appendPath(TABLENAME)
                .appendPath(recordId);
        return builder.build();
    }

    private String recordId;
    private String profileId;
    private String name;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String kind;
    private String status;
    private String comment;
    private double longitude;
    private double latitude;
    private Date dateLastUpdated;
}
