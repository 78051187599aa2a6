// Stand-in for Firebase Storage's object metadata (content type, creation time).
package com.google.firebase.storage;

public class StorageMetadata {

    String contentType;
    long creationTimeMillis;

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public static class Builder {

        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
