// Stand-in for Google Maps Android API: UiSettings (nothing is drawn, so the flags are not kept).
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
