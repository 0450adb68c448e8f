// Stand-in for Google Places API for Android: PlaceBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class PlaceBuffer implements Result {
    private final List<Place> places;

    PlaceBuffer(List<Place> places) {
        this.places = places;
    }

    public Place get(int index) {
        return places.get(index);
    }

    public void release() {
    }

    @Override
    public Status getStatus() {
        // This is always success, whereas the real one can report errors.
        return Status.RESULT_SUCCESS;
    }
}
