// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not on Maven Central): the Google account chooser
// that getSignInIntent() opens. Built in code, no layout resources.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for an e-mail. "Sign in" finishes with RESULT_OK and the account in the extras,
 * "Cancel" (or back) with RESULT_CANCELED and no data.
 */
public class SignInActivity extends Activity {
    /** View ids, so a test can find the field and the buttons. */
    public static final int EMAIL_ID = 0x00f10001;
    public static final int SIGN_IN_ID = 0x00f10002;
    public static final int CANCEL_ID = 0x00f10003;

    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID = "id";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_ID_TOKEN = "idToken";

    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Sign in with Google");
        layout.addView(title);

        mEmail = new EditText(this);
        mEmail.setId(EMAIL_ID);
        mEmail.setHint("E-mail");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        Button signIn = new Button(this);
        signIn.setId(SIGN_IN_ID);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signIn);

        Button cancel = new Button(this);
        cancel.setId(CANCEL_ID);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        if (!email.contains("@")) {
            mEmail.setError("Enter an e-mail address");
            return;
        }
        // A stable numeric id per e-mail, and a token naming the account and the client it is for.
        String id = Long.toString(email.toLowerCase().hashCode() & 0xffffffffL);
        String clientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        Intent data = new Intent();
        data.putExtra(EXTRA_EMAIL, email);
        data.putExtra(EXTRA_ID, id);
        data.putExtra(EXTRA_DISPLAY_NAME, email.substring(0, email.indexOf('@')));
        data.putExtra(EXTRA_ID_TOKEN, "google-id-token." + id + "." + clientId);
        setResult(RESULT_OK, data);
        finish();
    }
}
