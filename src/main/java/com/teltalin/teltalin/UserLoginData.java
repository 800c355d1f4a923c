/*
 * Fills a menu header with the user's avatar, name and email, or with guest placeholders, based on
 * the app's login state. The constructor looks up the three views once. PopulateLoginData reads
 * the static user fields from TeltaLin_App each time it is called, so it can be called again after
 * the login state changes.
 */
package com.teltalin.teltalin;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class UserLoginData {
    public ImageView mLoginImage;
    private TextView mLoginName;
    private TextView mLoginEmail;
    View mLayoutView;

    TeltaLin_App mainApp;

    public UserLoginData(TeltaLin_App mainApp, View layoutView) {
        this.mainApp = mainApp;
        this.mLayoutView = layoutView;
        this.mLoginImage = (ImageView) this.mLayoutView.findViewById(R.id.imgMenuDefaultUser);
        this.mLoginEmail = (TextView) this.mLayoutView.findViewById(R.id.tvMenuEmail);
        this.mLoginName = (TextView) this.mLayoutView.findViewById(R.id.tvMenuUserName);

        // Returning false means the touch is not consumed, so events still reach the view's other
        // handlers.
        this.mLoginImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        this.mLoginName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        this.mLoginEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }


    public boolean PopulateLoginData() {

        //user login
        boolean isUserConnected = mainApp.isUserLoggedIn();
        if(isUserConnected){
            final String imagePath = TeltaLin_App.getUserImage();
            // A null or blank image path falls back to the connected-user avatar.
            if (imagePath != null && !imagePath.trim().isEmpty()) {
                Picasso.with(mLayoutView.getContext())
                        .load(imagePath)
                        .into(mLoginImage);
            } else {
                mLoginImage.setImageResource(R.drawable.avatar_connected);
            }


            String usernameStr = TeltaLin_App.getUserFullName();
            // A null or blank name shows the hello_pianist greeting instead.
            if (usernameStr != null && !usernameStr.trim().isEmpty()) {
                mLoginName.setText(usernameStr);
            } else {
                mLoginName.setText(R.string.hello_pianist);
            }

            String email = TeltaLin_App.getUserEmail();

            // A null email is shown as an empty string.
            email = email == null ? "" : email;
            Log.d("userlogin", "email" + email);
            mLoginEmail.setText(email);

        }else{
            mLoginName.setText(R.string.hello_stranger);
            mLoginEmail.setText(R.string.guest_user);
            mLoginImage.setImageResource(R.drawable.avatar_guest);
        }
        // Returns the login state so the caller can act on it without asking the app again.
        return isUserConnected;

    }
}
