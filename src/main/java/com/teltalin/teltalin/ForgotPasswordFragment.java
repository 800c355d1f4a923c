/*
 * Collects an email address and runs a three-step password reset: a DBHandler VALIDATE_EMAIL
 * request, then a token fetch through GetCSRTokenAsync, then ForgotPasswordAsync, each step
 * started from the previous step's callback. mEmail doubles as the in-progress flag: StartRequest
 * sets it and shows the progress bar, and EndRequest clears it and hides the bar, so taps while a
 * request runs are ignored. Views and listeners are wired in initFragment, which is posted 20 ms
 * after onCreateView. Network callbacks switch to the UI thread before touching views, and on
 * success the success panel shows the submitted address.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class ForgotPasswordFragment extends ApplicationBaseFragment implements IInitFragment{
    EditText etEmail;
    TextView tvSuccessEmail;

    private View rootView;
    TeltaLin_App mainApp;
    /**
     * Email of the request in flight; null means no request is running, which is the whole test in
     * IsInProgress.
     */
    String mEmail = null;

    /**
     * Kept so ResultFromValidateEmail can read requestResult after the request finishes; each new
     * attempt replaces it.
     */
    DBHandler mValidateEmailRequest;




    public ForgotPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
            mainApp = ((TeltaLin_App)getActivity().getApplication());
        Handler mHandleDB = new Handler();
        Runnable mRunner = new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        };
        // Delays view lookup and listener setup until after rootView has been returned, so the
        // buttons do nothing during the first 20 ms.
        mHandleDB.postDelayed(mRunner,20);
        SetRootView(rootView);
        return rootView;
    }

    /*
        Purpose- init the Fragment values
        Input- none
        Output- none

        * */
    protected void initFragment()
    {
        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        tvSuccessEmail = (TextView) rootView.findViewById(R.id.tvSuccessEmail);



        rootView.findViewById(R.id.btnResend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides a previous success panel so it is not left on screen while the resend
                // request runs.
                rootView.findViewById(R.id.layout_success).setVisibility(View.GONE);
                ForgotPassword();
            }
        });
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });

        rootView.findViewById(R.id.btnDoAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseKeyboard();
                ForgotPassword();
            }
        });

    }

    void StartRequest(String email)
    {
        mEmail = email;
        ShowProgressBar();

    }

    boolean IsInProgress()
    {
        return mEmail != null;
    }

    void EndRequest()
    {
        mEmail = null;
        HideProgressBar();
    }

    /**
     * Final step: any non-null error becomes a "Server Error" popup; otherwise the reset counts as
     * successful and the result body is not read.
     */
    OkHttpClientRequests.AsyncResult ForgotPasswordResult = new OkHttpClientRequests.AsyncResult() {
        @Override
        public void Result(String error, String result) {
            if (error != null) {
                Log.d("forgotpassword","error:" + error);
                PassowrdFailure("Server Error");
            }
            else {
                PassowrdSuccess();
            }
        }
    };

    /**
     * Needs both no error and a non-null token; mEmail is still set here because EndRequest has
     * not run yet, so it is the address that was submitted.
     */
    OkHttpClientRequests.AsyncResult GetTokenResult = new OkHttpClientRequests.AsyncResult() {
        @Override
        public void Result(String error, String result) {
            if (error != null || result == null) {
                Log.d("forgotPassowrd", "error " + error);
                PassowrdFailure("failed to obtain token");
            }
            else {
                Log.d("forgotPassowrd", "token  " + result);
                new OkHttpClientRequests().ForgotPasswordAsync(result, mEmail, ForgotPasswordResult);
            }
        }
    };

    /**
     * DONE keeps the request marked in progress and moves on to the token step; any other result
     * ends it and shows the reply's "debug error reason", falling back to error_db when the reply,
     * its error object or that field is missing.
     */
    public void ResultFromValidateEmail(){
        if(mValidateEmailRequest.requestResult.result == DBHandler.DONE){
            new OkHttpClientRequests().GetCSRTokenAsync(GetTokenResult);
        }
        else
        {
            EndRequest();
            JSONObject reply = mValidateEmailRequest.requestResult.resultJsonObject;
            JSONObject error = reply == null ? null : reply.optJSONObject("error");
            TeltaLin_App.showPopupBoxOK(getContext(),getActivity().getString(R.string.Error), error == null ? getString(R.string.error_db) : error.optString("debug error reason", getString(R.string.error_db)), android.R.drawable.ic_dialog_alert);
        }
    }


    void ForgotPassword()
    {
        if (!VerifyBeforeAction())
            return;

        // Guards against double taps, e.g. a Resend pressed while the first request is still
        // validating.
        if (IsInProgress()) {

            return;
        }
        StartRequest(etEmail.getText().toString());

        mValidateEmailRequest = new DBHandler(ForgotPasswordFragment.this);
        mValidateEmailRequest.reqType = DBHandler.VALIDATE_EMAIL;
        mValidateEmailRequest.execute(etEmail.getText().toString());


    }

    /**
     * Returns the please_fix_fields message id when the email box is empty, and null when the form
     * is acceptable.
     */
    @Override
    public Integer VerifyFields() {
        if(!VerifyNotEmpty(etEmail, etEmail.getText().toString()) )
        {
            return R.string.please_fix_fields;
        }
        return null;
    }

    /**
     * Resets the screen to a blank form with the success panel hidden.
     */
    @Override
    public void FillView() {
        rootView.findViewById(R.id.layout_success).setVisibility(View.GONE);
        etEmail.setText("");
    }

    void PassowrdFailure(final String failmsg)
    {
        // Runs on the UI thread because the callbacks that call it may arrive on another thread,
        // and both EndRequest and the popup touch views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EndRequest();
                TeltaLin_App.showPopupBoxOK(getContext(), getActivity().getString(R.string.Error), failmsg, android.R.drawable.ic_dialog_alert);
            }
        });

    }

    void PassowrdSuccess()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // keep the email before EndRequest clears it
                String email = mEmail;
                EndRequest();
                tvSuccessEmail.setText(email);
                rootView.findViewById(R.id.layout_success).setVisibility(View.VISIBLE);
            }
        });

    }
}
