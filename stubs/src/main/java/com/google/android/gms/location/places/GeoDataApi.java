// Stand-in for Google Places API for Android: GeoDataApi, answering from the place list shipped
// beside this class (places.txt: id|name|full text|lat|lng, UTF-8).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {
    private List<Place> places;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> found = new ArrayList<>();
        for (Place place : places()) {
            // Bounds here restrict matches, whereas the real API only biases results toward them;
            // the filter and the client are ignored.
            if (place.getAddress().toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    && (bounds == null || bounds.contains(place.getLatLng()))) {
                found.add(new AutocompletePrediction(place));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(found));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Place place : places()) {
                if (place.getId().equals(id)) {
                    found.add(place);
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(found));
    }

    synchronized List<Place> places() {
        if (places == null) {
            places = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    GeoDataApi.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split("\\|");
                    if (f.length == 5 && !line.startsWith("#")) {
                        places.add(new Place(f[0], f[1], f[2],
                                new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]))));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }
}
