// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not on Maven Central): GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    /**
     * Opens the stand-in sign-in screen; start it for a result.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(mContext, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId);
        return intent;
    }
}
