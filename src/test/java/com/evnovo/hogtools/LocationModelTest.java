/*
 * Tests LocationModel's reverse geocoding through a shadow. The shadow replaces the platform
 * Geocoder's getFromLocation with a static list of addresses or an IOException. The test resets
 * that static state first, then walks four cases: no address, sub-locality present, sub-locality
 * empty, and geocoder failure.
 */
package com.evnovo.hogtools;

import android.location.Address;
import android.location.Geocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationModelTest.FixedGeocoder.class)
public class LocationModelTest {
    /** The platform's geocoder, answering with the addresses a test gives, or failing. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Returned as it stands, whatever maxResults asks for. The test edits this list between
         * calls.
         */
        static List<Address> addresses = new ArrayList<Address>();
        static boolean fail = false;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (fail) {
                throw new IOException("no network");
            }
            return addresses;
        }
    }

    private static Address address(String subLocality, String locality) {
        Address address = new Address(Locale.US);
        address.setSubLocality(subLocality);
        address.setLocality(locality);
        address.setAddressLine(0, "1 Main St");
        return address;
    }

    @Test
    public void theCityIsTheSubLocalityElseTheLocalityAndNothingWhenTheGeocoderFails() {
        FixedGeocoder.fail = false;
        FixedGeocoder.addresses.clear();
        // With no address, the city is an empty string and the address is null.
        assertEquals("", LocationModel.getCityFromLocation(45, -93));
        assertNull(LocationModel.getAddressFromLocation(45, -93));

        FixedGeocoder.addresses.add(address("Uptown", "Minneapolis"));
        assertEquals("Uptown", LocationModel.getCityFromLocation(45, -93));
        assertEquals("1 Main St", LocationModel.getAddressFromLocation(45, -93).getAddressLine(0));

        // An empty sub-locality falls back to the locality.
        FixedGeocoder.addresses.set(0, address("", "Minneapolis"));
        assertEquals("Minneapolis", LocationModel.getCityFromLocation(45, -93));

        // A geocoder failure gives the same results as having no address.
        FixedGeocoder.fail = true;
        assertEquals("", LocationModel.getCityFromLocation(45, -93));
        assertNull(LocationModel.getAddressFromLocation(45, -93));
    }
}
