/*
 * Holds one profile's values and builds the Profiles table's content URIs, whole or by record id,
 * under the same DatabaseProvider authority as the other record classes. Only the record id, name
 * and email can be read from outside, the same three values that Synchronize.saveProfile writes to
 * a Profiles row.
 */
package com.evnovo.hogtools.Data;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Date;

/**
 * One row of the Profiles table, and the profile that the service sends and receives as JSON.
 */
public class Profile {
    public final static String TABLENAME = "Profiles";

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
    private String name;
    private String email;
    private String password;
    private String status;
    private String kind;
    private Date dateCreated;
    private Date dateLastLogin;
    private Date dateLastUpdated;

    /**
     * AccountSignInActivity saves this id as the signed-in profile, and the connection sync uses
     * it as the row key when it saves an invite's sender.
     */
    public String getRecordId() {
        return recordId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
