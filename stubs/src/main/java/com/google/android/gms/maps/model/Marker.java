// Stand-in for Google Maps Android API: Marker (an entry in its GoogleMap's marker list).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private LatLng position;
    private final List<Marker> onMap;

    public Marker(LatLng position, List<Marker> onMap) {
        this.position = position;
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        onMap.remove(this);
    }
}
