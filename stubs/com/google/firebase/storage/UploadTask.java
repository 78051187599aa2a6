// Stand-in for Firebase Storage's upload task: the copy is done when the task is handed out.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(TaskSnapshot snapshot, Exception e) {
        super(snapshot, e);
    }

    public static class TaskSnapshot {

        private final StorageMetadata metadata;
        private final Uri downloadUrl;

        TaskSnapshot(StorageMetadata metadata, Uri downloadUrl) {
            this.metadata = metadata;
            this.downloadUrl = downloadUrl;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
