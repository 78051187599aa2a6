// Stand-in for the AWS SDK's S3 Permission.
package com.amazonaws.services.s3.model;

public enum Permission { Read }
