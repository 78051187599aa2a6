// Stand-in for Firebase's FirebaseInstanceId: issues a local instance id and push token and deletes them on request.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;
    private boolean tokenRequested;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getId() {
        if (id == null)
            id = randomText(11);
        return id;
    }

    /** As with Firebase, the first call only starts issuing the token: it is there from the next call on. */
    public synchronized String getToken() {
        if (!tokenRequested) {
            tokenRequested = true;
            return null;
        }
        if (token == null)
            token = getId() + ":APA91b" + randomText(152 - 18);
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
        tokenRequested = false;
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }
}
