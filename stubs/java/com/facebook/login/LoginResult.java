// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login, not on Maven Central): LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A finished login: the access token and the e-mail the user granted.
 */
public class LoginResult {
    private final AccessToken mAccessToken;
    private final String mEmail;

    LoginResult(AccessToken accessToken, String email) {
        mAccessToken = accessToken;
        mEmail = email;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public String getEmail() {
        return mEmail;
    }
}
