/*
 * Screen for switching to another account, either with email and password or through Facebook. A
 * valid form shows the progress bar and starts a DBHandler BASIC_LOGIN request with the email, the
 * password and an empty third value. The Facebook button logs out of Facebook, blanks the stored
 * access token and starts ConnectSocialNetwork from the activity. Views are wired 20 ms after
 * creation, and hideProgressBar lets callers clear the progress bar afterwards.
 */
package com.teltalin.teltalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;

public class SwitchUserFragment extends Fragment {

    public static final String debugTag = "debug";
    /**
     * Request code for the Facebook activity. The activity starts it, so the result goes to the
     * activity's onActivityResult rather than to this fragment.
     */
    public static final int FACEBOOK_CONNECT_SWITCH_ACCOUNT = 1004;

    private EditText etSwitchUserEmail;
    private EditText etSwitchUserPassword;

    private DBHandler reqLogin;

    private View rootView;

    public SwitchUserFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_switch_user, container, false);

        // The delay runs initFragment after onCreateView has returned the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        }, 20);

        return rootView;
    }

    protected void initFragment()
    {
        etSwitchUserEmail = (EditText) rootView.findViewById(R.id.etSwitchUserEmail);
        etSwitchUserPassword = (EditText) rootView.findViewById(R.id.etSwitchUserPassword);

        rootView.findViewById(R.id.btnSwitchUserLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                etSwitchUserEmail.setError(null);
                etSwitchUserPassword.setError(null);

                boolean cancel = false;
                View focusView = null;

                // Check that a password was entered.
                if (TextUtils.isEmpty(etSwitchUserPassword.getText().toString())) {
                    etSwitchUserPassword.setError(getString(R.string.error_field_required));
                    focusView = etSwitchUserPassword;
                    cancel = true;
                }

                // Check for a valid email address.
                if (TextUtils.isEmpty(etSwitchUserEmail.getText().toString())) {
                    etSwitchUserEmail.setError(getString(R.string.error_field_required));
                    focusView = etSwitchUserEmail;
                    cancel = true;
                } else if (!TeltaLin_App.isValidEmail(etSwitchUserEmail.getText().toString())) {
                    etSwitchUserEmail.setError(getString(R.string.error_invalid_email));
                    focusView = etSwitchUserEmail;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    rootView.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);

                    // The request holds this fragment, and the request type is set before execute.
                    reqLogin = new DBHandler(SwitchUserFragment.this);
                    reqLogin.reqType = DBHandler.BASIC_LOGIN;
                    reqLogin.execute(etSwitchUserEmail.getText().toString(), etSwitchUserPassword.getText().toString(), "");
                }
            }
        });

        rootView.findViewById(R.id.imgSwitchUserUpperX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        rootView.findViewById(R.id.btnSwitchUserLoginWithFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rootView.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);

                // The current Facebook session is ended and the saved token is set to "" before
                // the connect activity starts.
                LoginManager.getInstance().logOut();
                SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
                editor.putString("FACEBOOK_ACCESS_TOKEN", "");
                editor.apply();

                Intent intent = new Intent(getContext(), ConnectSocialNetwork.class);
                intent.putExtra("loginWith", ConnectSocialNetwork.LOGIN_WITH_FACEBOOK);
                getActivity().startActivityForResult(intent, FACEBOOK_CONNECT_SWITCH_ACCOUNT);

            }
        });
    }

    public void hideProgressBar() {
        // Errors such as rootView still being null are printed and ignored.
        try {
            rootView.findViewById(R.id.includeProgressBar).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
