// Stand-in for com.akexorcist.googledirection and the directions service behind it: the route is the
// straight segment from origin to destination, its length the great-circle (haversine) distance.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Info;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class GoogleDirection {
    private LatLng origin;
    private LatLng destination;

    private GoogleDirection() {
    }

    /**
     * The key is ignored and no request is sent, unlike the library, which queries the Directions
     * web service with it.
     */
    public static GoogleDirection withServerKey(String serverKey) {
        return new GoogleDirection();
    }

    public GoogleDirection from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public GoogleDirection to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    /**
     * Ignored here, as is unit, so any mode or unit gives the same straight route and distance.
     */
    public GoogleDirection transportMode(String transportMode) {
        return this;
    }

    public GoogleDirection unit(String unit) {
        return this;
    }

    public void execute(final DirectionCallback callback) {
        final LatLng a = origin;
        final LatLng b = destination;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (a == null || b == null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDirectionFailure(new IllegalArgumentException("origin and destination are required"));
                        }
                    });
                    return;
                }
                long metres = Math.round(haversine(a, b));
                String text = metres < 1000 ? metres + " m"
                        : String.format(new Locale("vi", "VN"), "%.1f km", metres / 1000.0);
                Leg leg = new Leg(new Info(String.valueOf(metres), text), new ArrayList<>(Arrays.asList(a, b)));
                final Direction direction = new Direction("OK", Collections.singletonList(new Route(Collections.singletonList(leg))));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // rawBody is always null here, whereas the library passes the raw response
                        // body.
                        callback.onDirectionSuccess(direction, null);
                    }
                });
            }
        }).start();
    }

    private static double haversine(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
