// Stand-in for the AWS SDK's AWSCredentialsProvider: what an S3 client takes its credentials from.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
