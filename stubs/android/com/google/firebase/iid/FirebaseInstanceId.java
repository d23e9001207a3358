// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, FirebaseInstanceId), which Maven
// Central does not serve. It holds only the members this SDK calls. There is no Firebase server: getToken
// makes a token once per sender id and scope, in FCM's "<instance id>:APA91b<...>" form, and keeps
// returning it for the life of the process.
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private final String id = randomString(8);
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Blocking; returns the token for this sender id and scope. */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = senderId + "|" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = id + ":APA91b" + randomString(105);
            tokens.put(key, token);
        }
        return token;
    }

    private String randomString(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
