// Stand-in for the AWS SDK's PutObjectRequest: a file to store under a bucket and key.
package com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {
    public final String bucketName;
    public final String key;
    public final File file;
    public AccessControlList accessControlList;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public PutObjectRequest withAccessControlList(AccessControlList acl) {
        this.accessControlList = acl;
        return this;
    }
}
