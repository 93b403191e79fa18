/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served here).
 * It holds only what the app calls: no push service is reached. register() makes a local
 * registration token, and getMessageType() reads the intent the way a delivered push looks.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;
    private final Context context;
    private final String token = UUID.randomUUID().toString();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    // Returns a registration token for this app and sender, kept for the process
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null) {
            throw new IOException("MISSING_SENDER");
        }
        return context.getPackageName() + ":" + senderIds[0] + ":" + token;
    }

    // A push carries its type in "message_type"; a plain message has none
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
