// Stand-in for Google Places API for Android: AutocompletePredictionBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class AutocompletePredictionBuffer implements Result {
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int index) {
        return predictions.get(index);
    }

    public void release() {
    }

    @Override
    public Status getStatus() {
        // This is always success, unlike the real buffer, which can carry an error status.
        return Status.RESULT_SUCCESS;
    }
}
