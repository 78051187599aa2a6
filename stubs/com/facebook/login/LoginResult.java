// Stand-in for the Facebook SDK's LoginResult: never produced here, as no sign-in succeeds.
package com.facebook.login;

public class LoginResult {
}
