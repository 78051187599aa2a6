// Stand-in for Firebase Realtime Database: each value written is kept as JSON in a local file,
// database/<path>.json under the folder of system property firebase.standin.dir (default java.io.tmpdir/firebase-standin).
package com.google.firebase.database;

import java.io.File;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final File root;

    private FirebaseDatabase(File root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.standin.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-standin").getPath());
            instance = new FirebaseDatabase(new File(dir, "database"));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(root, "");
    }
}
