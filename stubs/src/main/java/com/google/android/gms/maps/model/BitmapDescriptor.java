// Stand-in for Google Maps Android API: BitmapDescriptor (nothing is drawn, so it keeps nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
