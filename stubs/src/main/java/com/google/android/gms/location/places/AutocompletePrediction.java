// Stand-in for Google Places API for Android: AutocompletePrediction.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /**
     * The style is ignored, whereas the real text marks the matched parts.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return place.getAddress();
    }
}
