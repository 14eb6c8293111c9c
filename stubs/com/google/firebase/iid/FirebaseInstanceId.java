/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id, firebase-iid 20.x API).
 * There is no Firebase service on this host; the token is a random UUID made once and kept for
 * the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // The SDK may return null before a token exists; this stub never does.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
