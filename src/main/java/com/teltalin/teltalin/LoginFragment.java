/*
 * Email and password login screen that also offers Facebook and Google sign-in through methods
 * inherited from SocialConnectFragment. The action button checks the form locally, shows the
 * progress bar and starts a DBHandler BASIC_LOGIN request whose Tag holds the email.
 * resultFromLogin reads that request: on DONE it stores the email, user ID and loginToken, clears
 * both social logins and restarts the app; otherwise it shows the server's error text. reqLogin is
 * set back to null after every result.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFragment extends SocialConnectFragment {

    private EditText etPassword,etEmail;

    private View rootView;
    TeltaLin_App mainApp;

    /**
     * The pending login request; resultFromLogin reads its requestResult and Tag, so it must not
     * be replaced before the result is handled.
     */
    private DBHandler reqLogin;

    public LoginFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_login_new, container, false);
        mainApp = ((TeltaLin_App)getActivity().getApplication());
        SetRootView(rootView);
        Handler mHandleDB = new Handler();
        Runnable mRunner = new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        };
        // Field lookup and listener setup happen 20 ms after the view is returned, so etEmail and
        // etPassword are null until then.
        mHandleDB.postDelayed(mRunner,20);
        return rootView;
    }

    /**********************************************************************************************/
    protected void initFragment()
    {
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        etEmail = (EditText) rootView.findViewById(R.id.etEmail);


        rootView.findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseKeyboard();
               ((MainActivity)mainApp.getMainActivity()).DisplayFragment(((MainActivity)mainApp.getMainActivity()).forgotPasswordFragment);
            }
        });

        rootView.findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View view) {

                                                                           FacebookConenct();

                                                                       }
                                                                   }

        );
        rootView.findViewById(R.id.btnGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleConnect();
            }
        });


        rootView.findViewById(R.id.btnDoAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseKeyboard();
                // Clears errors left by the previous attempt so only current problems are marked.
                etEmail.setError(null);
                etPassword.setError(null);

                // Store values at the time of the login attempt.
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check that a password was entered.
                if (TextUtils.isEmpty(password)) {
                    etPassword.setError(getString(R.string.error_field_required));
                    focusView = etPassword;
                    cancel = true;
                }

                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                    etEmail.setError(getString(R.string.error_field_required));
                    focusView = etEmail;
                    cancel = true;
                } else if (!TeltaLin_App.isValidEmail(email)) {
                    etEmail.setError(getString(R.string.error_invalid_email));
                    focusView = etEmail;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // The progress bar stays up until resultFromLogin hides it on either outcome.
                    rootView.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);
                    reqLogin = new DBHandler(LoginFragment.this);

                    reqLogin.reqType = DBHandler.BASIC_LOGIN;
                    // Tag carries the email to resultFromLogin, which saves it as the user email
                    // only after a DONE result.
                    reqLogin.Tag = etEmail.getText().toString();
                    reqLogin.execute(etEmail.getText().toString(),etPassword.getText().toString(),"" );
                }
            }
        });

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
    }

    public void resultFromLogin(){
        rootView.findViewById(R.id.includeProgressBar).setVisibility(View.GONE);
        if(reqLogin.requestResult.result ==DBHandler.DONE){
            TeltaLin_App.setUserEmail(reqLogin.Tag);
            TeltaLin_App.sendTrackerEvent("MyProfile", "ProfileLoginComp");
            // A basic login replaces any Facebook or Google login state.
            TeltaLin_App.ClearFacebookLogin();
            TeltaLin_App.ClearGoogleLogin();
            ///save the login
            JSONObject rawUserProfile = reqLogin.requestResult.resultJsonObject;
            // Uses the first entry of the UserProfile array; a missing id is stored as "-1", and a
            // missing loginToken is also stored as "-1".
            JSONArray jArray = rawUserProfile.optJSONArray("UserProfile");
            JSONObject userProfile = jArray.optJSONObject(0);
            mainApp.setUserID(userProfile.optString("id", "-1"));
            String loginToken = rawUserProfile.optString("loginToken", "-1");
            TeltaLin_App.setLoginToken(loginToken);
            restartApp();
        }
        else{
            // Builds the message from the reply's "debug error reason", falling back to error_db
            // when the reply, its error object or that field is absent.
            JSONObject reply = reqLogin.requestResult.resultJsonObject;
            JSONObject error = reply == null ? null : reply.optJSONObject("error");
            TeltaLin_App.showPopupBoxOK(getContext(),getActivity().getString(R.string.Error), error == null ? getString(R.string.error_db) : error.optString("debug error reason", getString(R.string.error_db)), android.R.drawable.ic_dialog_alert);
        }
        reqLogin = null;
    }

    /**
     * Calls the parent reset first, then empties both input boxes.
     */
    @Override
    public void FillView() {
        super.FillView();
        etEmail.setText("");
        etPassword.setText("");
    }

}
