package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id, which no registry serves: it holds the push token that
 * FirebaseInstanceIdService was last given, and null until then.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String sToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return sToken;
    }

    static void setToken(String token) {
        sToken = token;
    }
}
