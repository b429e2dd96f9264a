// Stand-in for Google Cloud Messaging (Play services, not served by any registry). register issues
// a new registration id for this app and sender, as the GCM server would; no server is called.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_GCM = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }

    /** A GCM message carries no message_type extra; the others name their type in it. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_GCM : type;
    }
}
