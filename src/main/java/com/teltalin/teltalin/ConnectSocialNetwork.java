package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Runs the Facebook login for SocialConnectFragment (request 1003) and SwitchUserFragment (1004).
 * On success the e-mail and access token are stored in the shared preferences, where the caller
 * reads them, and the result is RESULT_OK. Cancel or error give RESULT_CANCELED.
 */
public class ConnectSocialNetwork extends Activity {

    static final String LOGIN_WITH_FACEBOOK = "TeltaLinFacebookSP";

    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String loginWith = getIntent().getStringExtra("loginWith");
        if (!LOGIN_WITH_FACEBOOK.equals(loginWith)) {
            Log.i("ConnectSocialNetwork", "unknown login " + loginWith);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("ConnectSocialNetwork", "facebook login " + loginResult.getAccessToken().getUserId());
                SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
                editor.putString("FACEBOOK_USER_EMAIL", loginResult.getEmail());
                editor.putString("FACEBOOK_ACCESS_TOKEN", loginResult.getAccessToken().getToken());
                // commit, not apply: the caller reads the values as soon as this activity returns
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onCancel() {
                Log.i("ConnectSocialNetwork", "facebook login cancelled");
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("ConnectSocialNetwork", "facebook login failed " + error.getMessage());
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // After a recreation the login screen is already open, and its result still comes here.
        if (savedInstanceState == null) {
            LoginManager.getInstance().logIn(this, Arrays.asList("email", "public_profile"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
