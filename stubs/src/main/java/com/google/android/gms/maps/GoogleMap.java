// Stand-in for Google Maps Android API: GoogleMap, keeping camera, markers and polylines
// (nothing is drawn). The camera-change listener is called, posted, when the camera really moves.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = new CameraPosition(update.target, update.zoom);
        if (next.target.equals(camera.target) && next.zoom == camera.zoom) {
            return;
        }
        camera = next;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // This jumps at once with no animation, unlike the real map.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position is kept, so the icon and other options are dropped.
        Marker marker = new Marker(options.getPosition(), markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints(), polylines);
        polylines.add(polyline);
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This is ignored, whereas the real map shows the location layer and throws without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    // Not in the real API: what is on the map, for tests.
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }
}
