// Stand-in for Google Cloud Messaging: GoogleCloudMessaging (the scope constant only).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
