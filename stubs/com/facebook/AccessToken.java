// Stand-in for the Facebook SDK's AccessToken: no sign-in happens here, so there is never a current token.
package com.facebook;

import java.util.Set;

public final class AccessToken {
    private String token;
    private Set<String> permissions;

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
