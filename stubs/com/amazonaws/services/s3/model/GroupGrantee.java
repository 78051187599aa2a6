// Stand-in for the AWS SDK's GroupGrantee.
package com.amazonaws.services.s3.model;

public enum GroupGrantee { AllUsers }
