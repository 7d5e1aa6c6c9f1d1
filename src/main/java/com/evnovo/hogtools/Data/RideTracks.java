/*
 * Ordered list of a ride's track points that can be packed into a flat byte array and rebuilt from
 * one. Each point takes 32 bytes in ByteBuffer's default big-endian order: longitude, latitude and
 * altitude as doubles, then the time in epoch milliseconds as a long. The list points back to its
 * Ride only through a weak reference.
 */
package com.evnovo.hogtools.Data;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class RideTracks extends ArrayList<RideTrack> {

    /**
     * Weak, so the list does not keep its Ride in memory; getParent gives null once the ride is
     * collected or when it was built with null.
     */
    private WeakReference<Ride> weakReference = null;
    public RideTracks(Ride parent)
    {
        this.weakReference = new WeakReference<Ride>(parent);
    }

    private Ride getParent() { return this.weakReference.get(); }

    private String recordId;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public boolean add(RideTrack item) { return super.add(item);  }
    public RideTrack remove(int index) { return super.remove(index);  }

    /**
     * Reads fixed 32-byte records until the end of the array. An input of 64 bytes gives two
     * tracks, and an empty one leaves the list empty. If the length is not a multiple of 32, the
     * wrap call for the partial record throws IndexOutOfBoundsException, after the complete
     * records have already been added.
     */
    public void fromByteArray(byte[] byteArray) {
        this.clear();
        int dataPosition = 0;
        ByteBuffer byteBuffer;
        RideTrack rideTrack;
        while (dataPosition < byteArray.length) {
            rideTrack = new RideTrack();

            byteBuffer = ByteBuffer.wrap(byteArray, dataPosition, 8);
            rideTrack.setLongitude(byteBuffer.getDouble());
            dataPosition += 8;

            byteBuffer = ByteBuffer.wrap(byteArray, dataPosition, 8);
            rideTrack.setLatitude(byteBuffer.getDouble());
            dataPosition += 8;

            byteBuffer = ByteBuffer.wrap(byteArray, dataPosition, 8);
            rideTrack.setAltitude(byteBuffer.getDouble());
            dataPosition += 8;

            byteBuffer = ByteBuffer.wrap(byteArray, dataPosition, 8);
            rideTrack.setDate(new Date(byteBuffer.getLong()));
            dataPosition += 8;

            this.add(rideTrack);
        }
    }

    /**
     * Allocates exactly 32 bytes per track, so 3 tracks give 96 bytes and an empty list gives a
     * zero-length array. A track with a null date throws NullPointerException.
     */
    public byte[] toByteArray() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(this.size() * 32);

        for(RideTrack rideTrack : this) {
            byteBuffer.putDouble(rideTrack.getLongitude());
            byteBuffer.putDouble(rideTrack.getLatitude());
            byteBuffer.putDouble(rideTrack.getAltitude());
            byteBuffer.putLong(rideTrack.getDate().getTime());
        }

        return byteBuffer.array();
    }
}
