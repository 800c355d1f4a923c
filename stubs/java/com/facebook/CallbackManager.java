// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login, not on Maven Central): CallbackManager.
package com.facebook;

import android.content.Intent;

/**
 * Routes the login screen's activity result to the callback registered through
 * LoginManager.registerCallback. The activity calls onActivityResult from its own.
 */
public class CallbackManager {
    /** Request code the login screen is started with. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    private ResultHandler mLoginHandler;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginHandler(ResultHandler handler) {
        mLoginHandler = handler;
    }

    /**
     * Returns true when the result was the login's and was handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mLoginHandler == null) return false;
        mLoginHandler.onActivityResult(resultCode, data);
        return true;
    }
}
