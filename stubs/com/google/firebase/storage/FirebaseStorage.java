// Stand-in for Firebase Storage: objects are kept as files under a local folder (system property
// firebase.standin.dir, default java.io.tmpdir/firebase-standin), in storage/<path>.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null)
            instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        String dir = System.getProperty("firebase.standin.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-standin").getPath());
        return new StorageReference(new File(dir, "storage"), "");
    }
}
