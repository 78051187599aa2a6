// Stand-in for Firebase Storage's reference to an object path; putFile copies the file into the local folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        File target = new File(root, path);
        try {
            target.getParentFile().mkdirs();
            // Unlike Firebase, the copy is finished before the task is returned, and the download
            // URL is the local file: URI, not an https link.
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            metadata.creationTimeMillis = System.currentTimeMillis();
            return new UploadTask(new UploadTask.TaskSnapshot(metadata, Uri.fromFile(target)), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }
}
