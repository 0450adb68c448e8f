/*
 * Reads the device's last known position, without live updates, and hands out latitude and
 * longitude separately.
 */
package move.moveplus.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker {
    private LocationManager locationManager;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Last known fix: GPS first, then network
    private Location getLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (SecurityException e) {
            // A missing location permission is treated the same as having no fix.
            return null;
        }
    }

    /**
     * Each getter looks the fix up again, so latitude and longitude may come from different fixes.
     * Without a fix or location permission it returns 0.
     */
    public double getLatitude() {
        Location location = getLocation();
        if (location != null)
            return location.getLatitude();
        return 0;
    }

    public double getLongitude() {
        Location location = getLocation();
        if (location != null)
            return location.getLongitude();
        return 0;
    }
}
