// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login, not on Maven Central): the Facebook login screen
// that LoginManager.logIn opens. Built in code, no layout resources.
package com.facebook;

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
 * Asks for an e-mail. "Log in" finishes with RESULT_OK and the account (e-mail, user id,
 * access token) in the extras, "Cancel" (or back) with RESULT_CANCELED.
 */
public class FacebookActivity extends Activity {
    /** View ids, so a test can find the field and the buttons. */
    public static final int EMAIL_ID = 0x00f20001;
    public static final int LOG_IN_ID = 0x00f20002;
    public static final int CANCEL_ID = 0x00f20003;

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";

    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Log in with Facebook (" + getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS) + ")");
        layout.addView(title);

        mEmail = new EditText(this);
        mEmail.setId(EMAIL_ID);
        mEmail.setHint("E-mail");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        Button logIn = new Button(this);
        logIn.setId(LOG_IN_ID);
        logIn.setText("Log in");
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        layout.addView(logIn);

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

    private void logIn() {
        String email = mEmail.getText().toString().trim();
        if (!email.contains("@")) {
            mEmail.setError("Enter an e-mail address");
            return;
        }
        // A stable user id per e-mail, and a fresh token for this login.
        String userId = Long.toString(email.toLowerCase().hashCode() & 0xffffffffL);
        Intent data = new Intent();
        data.putExtra(EXTRA_EMAIL, email);
        data.putExtra(EXTRA_USER_ID, userId);
        data.putExtra(EXTRA_ACCESS_TOKEN, "fb-access-token." + userId + "." + Long.toHexString(System.currentTimeMillis()));
        setResult(RESULT_OK, data);
        finish();
    }
}
