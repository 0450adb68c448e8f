// Stand-in for the platform's geocoding service (a server) under Robolectric, registered in robolectric.properties:
// the address of a position is the full text of the nearest place in the Places stand-in's place list.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : Places.GeoDataApi.places()) {
            double dLat = place.getLatLng().latitude - latitude;
            double dLng = (place.getLatLng().longitude - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, nearest.getAddress().toString());
            address.setLatitude(nearest.getLatLng().latitude);
            address.setLongitude(nearest.getLatLng().longitude);
            found.add(address);
        }
        return found;
    }
}
