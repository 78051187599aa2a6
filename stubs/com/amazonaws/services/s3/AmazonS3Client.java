// Stand-in for the AWS SDK's S3 client: S3 can't be reached here, so an object is kept under a local folder by bucket and key
// (system property "s3.local.root", default <java.io.tmpdir>/s3).
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AmazonS3Client {

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
    }

    /**
     * The access control list is ignored here, while S3 applies it to the object.
     */
    public void putObject(PutObjectRequest request) {
        String root = System.getProperty("s3.local.root", System.getProperty("java.io.tmpdir") + File.separator + "s3");
        File target = new File(new File(root, request.bucketName), request.key);
        target.getParentFile().mkdirs();
        try {
            Files.copy(request.file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Unable to store " + request.key + " in " + request.bucketName, e);
        }
    }
}
