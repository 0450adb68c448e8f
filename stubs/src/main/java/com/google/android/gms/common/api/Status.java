// Stand-in for Google Play services: Status (0 = success).
package com.google.android.gms.common.api;

public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only zero succeeds; the real Status also counts negative codes.
        return statusCode == 0;
    }
}
