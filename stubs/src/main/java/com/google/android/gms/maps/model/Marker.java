// Stand-in for Google Maps Android API: Marker (an entry in its GoogleMap's marker list).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> onMap;

    public Marker(LatLng position, BitmapDescriptor icon, List<Marker> onMap) {
        this.position = position;
        this.icon = icon;
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    // Not in the real API: the icon given in MarkerOptions, for tests.
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        onMap.remove(this);
    }
}
