// Stand-in for the AWS SDK's Cognito credentials provider: Cognito sign-in can't be reached here (and the ids are placeholders), so it holds the ids only.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
