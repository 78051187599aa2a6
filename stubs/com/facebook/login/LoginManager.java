// Stand-in for the Facebook SDK's LoginManager: starts the login activity for a result; RESULT_OK with an "access_token" extra signs in, RESULT_CANCELED cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(FacebookSdk.getCallbackRequestCodeOffset(),
                new CallbackManager.Impl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        finishLogin(resultCode, data, callback);
                    }
                });
    }

    /**
     * Permissions are not checked, while the SDK throws FacebookException if a publish permission
     * is asked for here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        startLogin(activity, permissions);
    }

    /**
     * Likewise unchecked, while the SDK throws FacebookException for a read permission here.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        startLogin(activity, permissions);
    }

    public void logOut() {
        // Only the token is cleared, while the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void startLogin(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset());
    }

    /** The granted permissions are those asked for, added to the ones the current token holds. */
    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            Set<String> granted = new HashSet<String>();
            if (AccessToken.getCurrentAccessToken() != null)
                granted.addAll(AccessToken.getCurrentAccessToken().getPermissions());
            if (data.getStringArrayListExtra(EXTRA_PERMISSIONS) != null)
                granted.addAll(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
            AccessToken accessToken = new AccessToken(token, granted);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_CANCELED && (data == null || data.getStringExtra(EXTRA_ERROR) == null)) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException(data == null ? "login failed" : data.getStringExtra(EXTRA_ERROR)));
        }
    }
}
