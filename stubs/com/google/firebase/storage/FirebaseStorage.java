// Stand-in for Firebase Storage: objects are kept as files under a local folder (system property
// firebase.standin.dir, default java.io.tmpdir/firebase-standin), in storage/<path>.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.standin.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-standin").getPath());
            instance = new FirebaseStorage(new File(dir, "storage"));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
