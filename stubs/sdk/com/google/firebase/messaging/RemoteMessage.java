package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for a Firebase push message (see FirebaseMessagingService): its data payload.
 */
public class RemoteMessage {
    private final Map<String, String> mData;

    RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
