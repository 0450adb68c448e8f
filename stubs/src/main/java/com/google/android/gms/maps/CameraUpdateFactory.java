// Stand-in for Google Maps Android API: CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    // Centre of the bounds; zoom so that the larger span roughly fills a phone-sized map.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // padding is ignored, unlike the real one.
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        double zoom = span <= 0 ? 21 : Math.log(360 / span) / Math.log(2);
        return new CameraUpdate(bounds.getCenter(), (float) Math.max(2, Math.min(21, Math.floor(zoom))));
    }
}
