// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not on Maven Central): GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mId;
    private final String mEmail;
    private final String mDisplayName;
    private final String mIdToken;

    GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIdToken() {
        return mIdToken;
    }

    /** The stand-in accounts have no photo. */
    public Uri getPhotoUrl() {
        // Always null here, even after requestProfile(), unlike the real library, which gives the
        // profile photo's Uri when the profile was requested and the account has one.
        return null;
    }
}
