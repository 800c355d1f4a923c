/*
 * Handles e-mail sign-up, with Facebook and Google sign-up through the inherited connect methods.
 * 20 ms after the view is inflated, initFragment finds the three fields and wires the buttons. The
 * action button clears old errors, checks the fields, and only if all pass starts a BASIC_SIGN_UP
 * request. resultFromSignup saves the e-mail and restarts the app on success, or shows the
 * server's error reason.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

public class SignupFragment extends SocialConnectFragment {

	private View rootView;

	private DBHandler reqSignup;

	/**
	 * Set only in initFragment, so they are null until it has run, and FillView must not run
	 * before then.
	 */
	private EditText etSignupFullName, etSignupEmail, etSignupPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_signup_new, container,
				false);
		
		SetRootView(rootView);
		
		
		// use handler to let the fragment load the initial load
		// it seems like making it wait for some time helps to initialize it.
		

		Handler mHandler = new Handler ();
		// Every listener is attached here, so for the first 20 ms no button responds.
		mHandler.postDelayed( new Runnable () { public void run () { 
			initFragment();
			}}, 20);
		
		return rootView;
	}

	
	protected void initFragment() {
		
		
		etSignupFullName = (EditText) rootView.findViewById(R.id.etFullName);
		etSignupEmail = (EditText) rootView.findViewById(R.id.etEmail);
		etSignupPassword = (EditText) rootView.findViewById(R.id.etPassword);

		
		
		
		rootView.findViewById(R.id.btnFacebook).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						FacebookConenct();
					}
				});

		rootView.findViewById(R.id.btnGoogle).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						GoogleConnect();
					}
				});

		rootView.findViewById(R.id.btnDoAction).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						CloseKeyboard();
						// remove all error boxes
						etSignupFullName.setError(null);
						etSignupEmail.setError(null);
						etSignupPassword.setError(null);
						
						// Every field is checked so each failing one shows its error. focusView
						// ends on the last failing field in the order password, email, name: an
						// empty email and password put the focus on email.
						boolean cancel = false;
						View focusView = null;

						// verify that password is not empty
						if (TextUtils.isEmpty(etSignupPassword.getText()
								.toString())) {
							etSignupPassword.setError(getString(R.string.error_field_required));
							focusView = etSignupPassword;
							cancel = true;
						}
						// verify that email is not empty
						if (TextUtils.isEmpty(etSignupEmail.getText()
								.toString())) {
							etSignupEmail.setError(getString(R.string.error_field_required));
							focusView = etSignupEmail;
							cancel = true;
						} else if (!TeltaLin_App.isValidEmail(etSignupEmail
								.getText().toString())) {
							// verify that email is valid
							etSignupEmail.setError(getString(R.string.error_invalid_email));
							focusView = etSignupEmail;
							cancel = true;
						}
						
						// verify that full name is not empty
						if (TextUtils.isEmpty(etSignupFullName
								.getText().toString())) {
							etSignupFullName.setError(getString(R.string.error_field_required));
							focusView = etSignupFullName;
							cancel = true;
						}
						
						if (cancel) {
							// There was an error; don't attempt login and focus
							// the first
							// form field with an error.
							focusView.requestFocus();
						} else {
							// request for sign up
							rootView.findViewById(R.id.includeProgressBar).setVisibility(
									View.VISIBLE);
							// The request keeps this fragment as its owner and is read back in
							// resultFromSignup.
							reqSignup = new DBHandler(SignupFragment.this);
							reqSignup.reqType = DBHandler.BASIC_SIGN_UP;
							// Tag holds the e-mail as sent, so the saved address matches the
							// request even if the field is edited during it.
							reqSignup.Tag = etSignupEmail.getText()
									.toString();
							reqSignup.execute(new String[] {
									etSignupFullName.getText()
											.toString(),
									etSignupEmail.getText().toString(),
									etSignupPassword.getText().toString() });

						}
					}
				});

		rootView.findViewById(R.id.imgBackButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						GoBack();
					}
				});
	}

	/**
	 * Reads reqSignup, so it must run only after the action button started a request, and clears
	 * it at the end.
	 */
	public void resultFromSignup() {
		rootView.findViewById(R.id.includeProgressBar).setVisibility(
				View.GONE);
		if (reqSignup.requestResult.result == DBHandler.DONE) {
			TeltaLin_App.setUserEmail ( reqSignup.Tag) ;
			TeltaLin_App.sendTrackerEvent("MyProfile", "ProfileCreateComp");
			restartApp();
		} else {
			// The message falls back to error_db when there is no reply, no "error" object, or no
			// "debug error reason" inside it.
			JSONObject reply = reqSignup.requestResult.resultJsonObject;
			JSONObject error = reply == null ? null : reply.optJSONObject("error");
			TeltaLin_App
					.showPopupBoxOK(
							getActivity(),
							getActivity().getString(R.string.Error),
							error == null ? getString(R.string.error_db) : error.optString("debug error reason", getString(R.string.error_db)),
							android.R.drawable.ic_dialog_alert);
		}
		reqSignup = null;
	}

	/**
	 * Clears all three fields after the base class's reset.
	 */
	@Override
	public void FillView() {
		super.FillView();
		etSignupFullName.setText("");
		etSignupEmail.setText("");
		etSignupPassword.setText("");
	}
}
