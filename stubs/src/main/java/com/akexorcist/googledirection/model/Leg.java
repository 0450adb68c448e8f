// Stand-in for com.akexorcist.googledirection: model.Leg.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Leg {
    private final Info distance;
    private final ArrayList<LatLng> directionPoint;

    public Leg(Info distance, ArrayList<LatLng> directionPoint) {
        this.distance = distance;
        this.directionPoint = directionPoint;
    }

    public Info getDistance() {
        return distance;
    }

    public ArrayList<LatLng> getDirectionPoint() {
        return directionPoint;
    }
}
