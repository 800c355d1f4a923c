/*
 * Runs a social sign-in through Google or Facebook and turns its outcome into a server sign-up
 * request. GoogleConnect and FacebookConenct launch an activity for a result with request codes
 * 2000 and 1003, and onActivityResult sends each code to its Finish method. That method builds a
 * DBHandler in reqLoginSocial with a request type plus the account email and token, and starts it.
 * resultFromGoogleSignup and resultFromFacebookSignup then read reqLoginSocial.requestResult, so
 * they must run only after that request has a result. On success they store the login data and
 * recreate the activity, and both end by clearing reqLoginSocial.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

/**
 * Subclasses inherit both sign-in flows; its IInitFragment methods check no fields and only hide
 * the progress bar when the view is filled.
 */
public abstract class SocialConnectFragment extends ApplicationBaseFragment implements IInitFragment {
    /**
     * Set when the Google task succeeds and read again in resultFromGoogleSignup for the id, name,
     * token, email and photo, so the Google result handler depends on FinishGoogleConnect having
     * run first.
     */
    GoogleSignInAccount mAccount;
    GoogleSignInClient mGoogleSignInClient;

    // google server client id used to request the id token
    String OAuthServerClientId = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Holds the one pending sign-up request; its Tag carries the email so the result handlers can
     * store it, and each handler sets it back to null.
     */
    DBHandler reqLoginSocial;

    public void GoogleConnect() {
        CloseKeyboard();

        // Asks Google for email, profile and an ID token issued for OAuthServerClientId; the token
        // is what gets sent to the server below.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .requestIdToken(OAuthServerClientId)
                        .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 2000 must match the check in onActivityResult, or the result is never
        // handled.
        startActivityForResult(signInIntent, 2000);
    }

    public void FacebookConenct () {
        CloseKeyboard();
        TeltaLin_App.sendTrackerEvent("MyProfile", "ProfileFbLogButton");

        Intent fbAuthIntent = new Intent(getContext(), ConnectSocialNetwork.class);
        fbAuthIntent.putExtra("loginWith", ConnectSocialNetwork.LOGIN_WITH_FACEBOOK);
        // Request code 1003 pairs with the Facebook branch in onActivityResult; the extra tells
        // ConnectSocialNetwork which network to log in with.
        startActivityForResult(fbAuthIntent, 1003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Two independent checks: any other request code only reaches the superclass.
        if (requestCode == 1003) {
            FinishFacebookConenct(resultCode, intent);
        }
        if (requestCode == 2000) {
            Log.v("socialFragment", "google activity result");
            FinishGoogleConnect(resultCode, intent);
        }
    }

    /**
     * resultCode is not used here; success or failure comes from the task parsed out of the
     * intent, and the listener runs once that task completes.
     */
    void FinishGoogleConnect(int resultCode, Intent intent) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

        task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    Log.i("socialFragment", "task succeed");
                    mAccount = task.getResult();
                    String email = mAccount.getEmail();
                    String token = mAccount.getIdToken();
                    // Both values are required because they are the two arguments of the sign-up
                    // request; if either is null only the failure toast is shown.
                    if (token != null && email != null) {
                        reqLoginSocial = new DBHandler(SocialConnectFragment.this);
                        reqLoginSocial.reqType = DBHandler.GOOGLE_SIGN_UP;
                        reqLoginSocial.Tag = email;
                        // The progress bar shown here is hidden again in resultFromGoogleSignup.
                        ShowProgressBar();
                        reqLoginSocial.execute(email, token);
                    } else {
                        Log.i("socialFragment", "task failed on null" + task.getException());
                        Toast.makeText(getContext(), getString(R.string.google_failed_connect), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.i("socialFragment", "task failed " + task.getException().toString());
                    Toast.makeText(getContext(), getString(R.string.google_failed_connect), Toast.LENGTH_LONG).show();

                }
            }
        });


    }

    void FinishFacebookConenct (int resultCode, Intent intent) {

        // Any result other than RESULT_CANCELED is treated as success, not just RESULT_OK; email
        // and access token are then read from shared preferences, defaulting to "".
        if(resultCode != Activity.RESULT_CANCELED)
        {
            //start code for FBLogin
            ShowProgressBar();
            reqLoginSocial = new DBHandler(this);
            reqLoginSocial.reqType = DBHandler.FACEBOOK_SIGN_UP_MENU;
            reqLoginSocial.Tag = TeltaLin_App.getSp().getString("FACEBOOK_USER_EMAIL", "");

            // Three arguments: the email, an empty middle value and the Facebook access token.
            reqLoginSocial.execute(TeltaLin_App.getSp().getString("FACEBOOK_USER_EMAIL", ""), "", TeltaLin_App.getSp().getString("FACEBOOK_ACCESS_TOKEN", ""));
        }
        else
        {
            Toast.makeText(getContext(), getString(R.string.facebook_failed_connect), Toast.LENGTH_LONG).show();
            HideProgressBar();

        }
    }

    @Override
    protected void SetRootView(View rootView) {
        super.SetRootView(rootView);
    }

    /**
     * On DONE, reads the first UserProfile entry for day3Popup (default 1) and id (default "-1")
     * and the top-level loginToken (default "-1"), then stores the Google account. Otherwise it
     * shows the error object's "debug error reason", or the generic database error text when no
     * result JSON exists.
     */
    public void resultFromGoogleSignup()
    {
        HideProgressBar();
        if (reqLoginSocial.requestResult.result == DBHandler.DONE)
        {
            // Only this Google path clears a stored Facebook login; the Facebook handler clears no
            // Google login.
            TeltaLin_App.ClearFacebookLogin();
            TeltaLin_App.setUserEmail(reqLoginSocial.Tag);


            JSONObject resultJsonObject = reqLoginSocial.requestResult.resultJsonObject;
            ((MainActivity)getActivity()).UpdateShow3DaysFeature(resultJsonObject.optJSONArray("UserProfile").optJSONObject(0).optInt("day3Popup", 1));
            ((MainActivity)getActivity()).mainApp.setUserID(resultJsonObject.optJSONArray("UserProfile").optJSONObject(0).optString("id", "-1"));
            TeltaLin_App.setLoginToken(resultJsonObject.optString("loginToken", "-1"));
            // A missing photo URL is passed on as an empty string.
            TeltaLin_App.GoogleLogin(mAccount.getId(), mAccount.getDisplayName(), mAccount.getIdToken(),
                    mAccount.getEmail(), mAccount.getPhotoUrl() != null ? mAccount.getPhotoUrl().toString() : "");

            // Runs last so the activity is rebuilt only after every login value is stored.
            restartApp();
        }
        else {
            if (reqLoginSocial != null && reqLoginSocial.requestResult != null
                    && reqLoginSocial.requestResult.resultJsonObject != null)
                TeltaLin_App.showPopupBoxOK(getContext(), getActivity().getString(R.string.Error), reqLoginSocial.requestResult.resultJsonObject.optJSONObject("error")
                        .optString("debug error reason", getString(R.string.error_db)), android.R.drawable.ic_dialog_alert);
            else
                TeltaLin_App.showPopupBoxOK(getContext(), getActivity().getString(R.string.Error), getString(R.string.error_db), android.R.drawable.ic_dialog_alert);

        }
        // Cleared so a later result call cannot reuse this finished request.
        reqLoginSocial = null;
    }

    /**
     * Same success path as Google minus the stored account details and the Facebook clearing. The
     * error lookup sits in a try so a missing result JSON or error object falls back to the
     * generic message.
     */
    public void resultFromFacebookSignup()
    {
        HideProgressBar();

        if (reqLoginSocial.requestResult.result == DBHandler.DONE)
        {
            TeltaLin_App.setUserEmail(reqLoginSocial.Tag);
            TeltaLin_App.sendTrackerEvent("MyProfile", "ProfileFbLogComp");

            JSONObject resultJsonObject = reqLoginSocial.requestResult.resultJsonObject;

            ((MainActivity)getActivity()).UpdateShow3DaysFeature(resultJsonObject.optJSONArray("UserProfile").optJSONObject(0).optInt("day3Popup", 1));
            ((MainActivity)getActivity()).mainApp.setUserID(resultJsonObject.optJSONArray("UserProfile").optJSONObject(0).optString("id", "-1"));
            TeltaLin_App.setLoginToken(resultJsonObject.optString("loginToken", "-1"));

            restartApp();
        }
        else {
            try {
                TeltaLin_App.showPopupBoxOK(getContext(), getString(R.string.Error), reqLoginSocial.requestResult.resultJsonObject.optJSONObject("error")
                        .optString("debug error reason", getString(R.string.error_db)), android.R.drawable.ic_dialog_alert);
            } catch (Exception e) {
                e.printStackTrace();
                TeltaLin_App.showPopupBoxOK(getContext(), getString(R.string.Error), getString(R.string.error_db), android.R.drawable.ic_dialog_alert);
            }
        }
        reqLoginSocial = null;
    }

    /**
     * Requires the host activity to be MainActivity; drawers are closed before recreate rebuilds
     * the whole activity.
     */
    protected void restartApp()
    {
        Log.i("restart", "recreating");
        ((MainActivity)getActivity()).CloseAllDrawerFragments();
        ((MainActivity)getActivity()).mNavigationDrawerFragment.CloseDrawer();

        getActivity().recreate();
    }

    @Override
    public Integer VerifyFields() {
        return null;
    }

    @Override
    public void FillView() {
        HideProgressBar();

    }
}
