// Stand-in for the Facebook SDK's LoginManager: a sign-in service with no Facebook app here, so a login attempt ends as cancelled.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null)
            callback.onCancel();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null)
            callback.onCancel();
    }

    public void logOut() {
    }
}
