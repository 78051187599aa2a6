// Stand-in for Firebase Realtime Database: each value written is kept as JSON in a local file,
// database/<path>.json under the folder of system property firebase.standin.dir (default java.io.tmpdir/firebase-standin).
package com.google.firebase.database;

import java.io.File;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        String dir = System.getProperty("firebase.standin.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-standin").getPath());
        return new DatabaseReference(new File(dir, "database"), "");
    }
}
