/*
 * Lets the user change their password by typing it twice. onCreateView inflates the layout and
 * defers wiring of the fields and buttons by 20 ms. The action button calls ChangePassword, which
 * checks the input, shows a progress bar and sends a CHANGE_PASSWORD request through a new
 * DBHandler. ResultFromChangePassword hides the progress bar and reads that handler's
 * requestResult to show either the success layout or an error popup.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

public class ChangePasswordFragment extends ApplicationBaseFragment implements IInitFragment
{
    private View rootView;

    /**
     * Application object, taken from the hosting activity, that supplies the shared popup helper.
     */
    TeltaLin_App mainApp;
    /**
     * Replaced on every ChangePassword call, so ResultFromChangePassword reads the result of the
     * latest request.
     */
    DBHandler mChangePasswordRequest;
    EditText newPassword,verifyNewPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView=inflater.inflate(R.layout.fragment_reset_password, container, false);
        mainApp = (TeltaLin_App)getActivity().getApplication();

        SetRootView(rootView);

        // initFragment runs 20 ms after onCreateView returns. Until then newPassword and
        // verifyNewPassword are null, so any code that reads them must run later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initFragment();
            }
        },20);

		return rootView;
    }

    protected void initFragment()
    {

        newPassword=(EditText) rootView.findViewById(R.id.etNewPassword);
        verifyNewPassword=(EditText) rootView.findViewById(R.id.etVerifyPassword);

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                GoBack();
            }
        });



        // The action button only starts ChangePassword; checking the input happens there.
        rootView.findViewById(R.id.btnDoAction).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChangePassword();
            }
        });
    }

    /**
     * Runs when the request finishes. Result 0 shows the success layout. Any other result shows
     * the server's "debug error reason", or the generic database error when the reply or that key is
     * absent.
     */
    public void ResultFromChangePassword()
    {
        HideProgressBar();
        if(mChangePasswordRequest.requestResult.result==DBHandler.DONE)
        {
            rootView.findViewById(R.id.layout_success).setVisibility(View.VISIBLE);
        }
        else
        {
            JSONObject reply = mChangePasswordRequest.requestResult.resultJsonObject;
            JSONObject errorObj = reply == null ? null : reply.optJSONObject("error");
            String errorMessage = errorObj == null ? getString(R.string.error_db) : errorObj.optString("debug error reason", getString(R.string.error_db));

            TeltaLin_App.showPopupBoxOK(getContext(), getActivity().getString(R.string.Error),
                    errorMessage, android.R.drawable.ic_dialog_alert);
        }

    }

    void ChangePassword()
    {
        // Stops here without a request or progress bar when the check fails.
        if(!VerifyBeforeAction())
            return;

        ShowProgressBar();
        mChangePasswordRequest=new DBHandler(this);
        mChangePasswordRequest.reqType = DBHandler.CHANGE_PASSWORD;
        // Only the new password goes into the request; the second field is only compared locally.
        mChangePasswordRequest.execute(new String[]{newPassword.getText().toString()});

    }




	@Override
	public Integer VerifyFields()
	{
        // Uses the non-short-circuit & so that both fields are checked even when the first one is
        // empty.
        boolean result=   VerifyNotEmpty(newPassword, newPassword.getText().toString())
                &  VerifyNotEmpty(verifyNewPassword, verifyNewPassword.getText().toString());

        if(!result)
            return R.string.please_fix_fields;


        // Runs only when both fields are non-empty. For example, "abc" and "abd" give
        // verify_not_match, and two identical strings give null.
        if(newPassword.getText().toString().equals(verifyNewPassword.getText().toString()))
            return null;

        return R.string.verify_not_match;
	}


    @Override
    public void FillView()
    {


        // Resets the screen by hiding the success layout and clearing the highlight on both
        // fields.
        rootView.findViewById(R.id.layout_success).setVisibility(View.GONE);

        SetHighLight(newPassword,false);
        SetHighLight(verifyNewPassword,false);




    }
}
