/*
 * Builds the support-message screen: the view is inflated at once, and 20 ms later initFragment
 * wires the back button, the subject picker and the send button. FillView resets the form,
 * pre-filling name and e-mail when the user is logged in. On send, the form is checked, then a
 * DBHandler request carries the message, e-mail, name and subject text. resultFromSendUserFeedback
 * reads the outcome of that stored request, shows the sent panel or an error, and drops the
 * request.
 */
package com.teltalin.teltalin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SendMessageFragment extends ApplicationBaseFragment implements IInitFragment {

	private View rootView;

	private DBHandler reqSendUserFeedback;

	/**
	 * etSupportBody and etMessage are looked up by the same id, so both refer to the one message
	 * field; etSupportEmailVerify is the field with the password id.
	 */
	EditText etName, etSupportEmail, etSupportEmailVerify,  etSupportBody, etMessage;
	private Button ChooseSubjectButton;
	/**
	 * Index of the subject preselected in the picker dialog; form resets leave it unchanged, so
	 * the dialog reopens on the last chosen subject.
	 */
	private int mSelectedItem = 0;
	private CharSequence[] mSubjects;
	TeltaLin_App mainApp;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		mainApp = ((TeltaLin_App) getActivity().getApplication());
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_send_message, container,
				false);

		SetRootView(rootView);

		ChooseSubjectButton = (Button) rootView
				.findViewById(R.id.btnChooseSubject);

		etSupportEmail = (EditText) rootView.findViewById(R.id.etEmail);
		etSupportEmailVerify = (EditText) rootView.findViewById(R.id.etPassword);
		etSupportBody = (EditText) rootView.findViewById(R.id.etMessage);
		etName = (EditText) rootView.findViewById(R.id.etFullName);
		etMessage = (EditText) rootView.findViewById(R.id.etMessage);

		
		
		// The button's text is the chosen subject: empty means none chosen, and that empty text is
		// what VerifyFields checks.
		ChooseSubjectButton.setText("");
		mSelectedItem = 0;

		mSubjects = new CharSequence[] {"Billing issue", "Technical support", "Song request", "Suggest a feature" , "Business inquiry" };

		// use handler to let the fragment load the initial load
		// it seems like making it wait for some time helps to initialize it.


		Handler mHandler = new Handler ();
		// Listeners are attached only in initFragment, so for the first 20 ms the buttons do
		// nothing.
		mHandler.postDelayed( new Runnable () { public void run () { 
			initFragment();
		}}, 20);

		return rootView;
	}

	
	void AutoFillFields () {
		
		etName.setBackgroundResource(R.drawable.flat_textedit);
		etSupportEmail.setBackgroundResource(R.drawable.flat_textedit);
		etSupportEmailVerify.setBackgroundResource(R.drawable.flat_textedit);
		ChooseSubjectButton.setBackgroundResource(R.drawable.flat_textedit);
		etMessage.setBackgroundResource(R.drawable.flat_textedit);
		// Logged-in users get name and both e-mail fields filled from the app's saved values, with
		// null treated as empty and whitespace trimmed; everyone else gets blanks.
		if (mainApp.isUserLoggedIn()) {
			String savedName = TeltaLin_App.getUserFullName();
			if (savedName == null)
				savedName = "";
			savedName = savedName.trim();
			etName.setText(savedName);

			String savedEmail = TeltaLin_App.getUserEmail();
			if (savedEmail == null)
				savedEmail = "";
			savedEmail = savedEmail.trim();
			etSupportEmail.setText(savedEmail);
			
			etSupportEmailVerify.setText(savedEmail);

		} else {
			etName.setText("");
			etSupportEmail.setText("");
			etSupportEmailVerify.setText("");
		}

		ChooseSubjectButton.setText("");
		etMessage.setText("");

	}

	

	
	/**
	 * Returns null when the form passes, else a string resource id. Name, message and subject are
	 * checked in a chain, so a failure stops the later ones; the two e-mail fields are always
	 * checked.
	 */
	@Override
	public  Integer VerifyFields() {
		
		
		// name
		
		boolean nameOk = VerifyNotEmpty(etName, etName.getText().toString());
		
		// Example: an empty name leaves bodyOk and topicOk false without checking the message or
		// subject.
		boolean bodyOk = false;
		if (nameOk) bodyOk = VerifyNotEmpty(etMessage, etMessage.getText().toString());

		boolean topicOk = false;
		if (bodyOk) topicOk = VerifyNotEmpty(ChooseSubjectButton, ChooseSubjectButton.getText().toString());

		// email
		boolean emailOk = false;
		boolean emailVerifyOk = false;
		emailOk = VerifyNotEmpty(etSupportEmail, etSupportEmail.getText().toString());
		boolean allOk = topicOk && emailOk;
		
		if (emailOk) {
			// verify email
			emailOk = VerifyValidEmail(etSupportEmail);
			allOk = allOk && emailOk;
		}

		
		
		emailVerifyOk = VerifyNotEmpty(etSupportEmailVerify, etSupportEmailVerify.getText().toString());
		allOk = allOk && emailVerifyOk;
		
		if (emailVerifyOk) {
			// verify email
			emailVerifyOk = VerifyValidEmail(etSupportEmailVerify);
			allOk = allOk && emailVerifyOk;
		}

		
		Integer rval = null;
		if (!allOk) {
			rval = R.string.please_fix_fields;
		}
		
		
		// The case-insensitive match is checked only when both addresses are non-empty and valid.
		if (emailVerifyOk && emailOk) {
			// verify that their equal
			if (!etSupportEmailVerify.getText().toString().equalsIgnoreCase(etSupportEmail.getText().toString())) {
			
				
				// Keeps please_fix_fields when another field already failed, so the mismatch
				// message appears only when it is the sole problem.
				if (allOk) {
					rval = R.string.E_mail_verification_does_not_match;
				}
				
				allOk = false;
				SetHighLight(etSupportEmailVerify, true);
			} else {
				
				SetHighLight(etSupportEmailVerify, false);
			}
		}

		
		// rval is the mismatch message when only the two e-mails differ, else the fix-fields one.
		if (!allOk) {
			return rval;
		}
		
		return rval;
	}
	
	
	protected void initFragment() {


		rootView.findViewById(R.id.imgBackButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						GoBack();
					}
				});


		// The Next key on the verify-email field opens the subject picker instead of moving focus.
		etSupportEmailVerify.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {

					ChooseSubjectButton.callOnClick();
					etSupportEmailVerify.clearFocus();
					return true;
				}
				return false;
			}
		});




		ChooseSubjectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

				builder.setSingleChoiceItems(mSubjects, mSelectedItem,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectedItem = which;		
						// Picking a subject writes it onto the button, fills the topic check and
						// moves the cursor to the message.
						ChooseSubjectButton.setText(mSubjects[which]);
						
						dialog.dismiss();
						
						etMessage.requestFocus();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.setTitle(R.string.sort_by);

				builder.show();
			}
		});
		
		
		
		
		rootView.findViewById(R.id.btnDoAction).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						CloseKeyboard();
						
						
						
						// An offline device gets a popup, and no form check or request runs.
						if (!TeltaLin_App.isHaveInternetConnection()) {
							TeltaLin_App.showPopupBoxOK(getActivity(),
									"Offline Mode",
									"Sending an e-mail is not available while offline",
									android.R.drawable.ic_dialog_alert);
							return;
						}
						
						
						
						
						
						if (!VerifyBeforeAction()) {
							return;
						}

						rootView.findViewById(R.id.includeProgressBar).setVisibility(
								View.VISIBLE);

						// The request keeps this fragment as its owner and is stored so
						// resultFromSendUserFeedback can read its result.
						reqSendUserFeedback = new DBHandler(
								SendMessageFragment.this);
						reqSendUserFeedback.reqType = DBHandler.SEND_USER_FEEDBACK;
						// body email, email, name, title
						reqSendUserFeedback
								.execute(
										new String[] { etSupportBody.getText().toString(),
												etSupportEmail.getText().toString(),
												etName.getText().toString(),ChooseSubjectButton.getText().toString() });
					}
				});
	}

	/**
	 * Reads reqSendUserFeedback, so it must run only after the send button started that request;
	 * it then clears it, so a second call would fail.
	 */
	public void resultFromSendUserFeedback() {
		rootView.findViewById(R.id.includeProgressBar).setVisibility(
				View.GONE);
		if (reqSendUserFeedback.requestResult.result == DBHandler.DONE) {
			rootView.findViewById(R.id.layout_message_sent).setVisibility(View.VISIBLE) ;				
		}
		else {
			TeltaLin_App.sendTrackerEvent("HelpDesk", "SupportFail");
			TeltaLin_App.InternetError(getContext());
		}
		reqSendUserFeedback = null;


	}

	/**
	 * Called to reset the form; it also hides the sent panel left visible by an earlier success.
	 */
	@Override
	public void FillView() {
		AutoFillFields ();
		
		rootView.findViewById(R.id.layout_message_sent).setVisibility(View.GONE) ;		
	}
}
