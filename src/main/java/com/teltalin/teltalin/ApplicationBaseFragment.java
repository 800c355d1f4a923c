/*
 * Gives fragments shared helpers for form screens: a subclass supplies VerifyFields, and
 * VerifyBeforeAction turns its result into a toast or a go-ahead. SetRootView must run before
 * ShowProgressBar or HideProgressBar, since both look up the progress bar inside the stored root
 * view. The field checks mark an EditText with an error message and any other view with a
 * highlight background, and return true when the field passes.
 */
package com.teltalin.teltalin;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public abstract class ApplicationBaseFragment extends Fragment {
    void SetHighLight(View v, boolean hightlight) {
        if (hightlight) {
            v.setBackgroundResource(R.drawable.flat_highlight_textedit);
        } else {
            v.setBackgroundResource(R.drawable.flat_textedit);
        }
    }

    private View mInnerRootView;

    protected void SetRootView(View view) {
        mInnerRootView = view;
        // A clickable root consumes touches, so taps do not fall through to views underneath.
        mInnerRootView.setClickable(true);
        // The background image is optional; margins are set only when it exists, and its parent
        // must be a ConstraintLayout for the cast to hold.
        View v=mInnerRootView.findViewById(R.id.imgStartBookBG);
        if(v!=null){
            ConstraintLayout.LayoutParams m=(ConstraintLayout.LayoutParams) v.getLayoutParams();
            m.leftMargin=8;
            m.rightMargin=8;
            v.setLayoutParams(m);
        }
    }

    void ShowProgressBar() {
            mInnerRootView.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);
    }

    protected void CloseKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // With nothing focused, a new View is made so that view is never null before
        // getWindowToken.
        if (view == null) {
            view = new View(getActivity());
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    protected void GoBack(){
        CloseKeyboard();
        getActivity().onBackPressed();
    }
    void HideProgressBar() {
        mInnerRootView.findViewById(R.id.includeProgressBar).setVisibility(View.INVISIBLE);
    }

    /**
     * Returns null when every field passes, otherwise a string resource id that VerifyBeforeAction
     * shows as a toast.
     */
    public abstract Integer VerifyFields();

    boolean VerifyValidEmail(EditText edit) {
        boolean retVal = !((edit.getText().toString().contains("@") & edit.getText().toString().contains(".")));
        if(edit instanceof EditText) {
            SetHighLight(edit, false);
            if (retVal) {
                edit.setError("This field is required");
            } else {
                edit.setError(null);
            }
        }
        else {
            SetHighLight(edit, retVal);
        }
        return  !retVal;
    }
    public void ShowToast(int resid){
        Toast.makeText(getContext(), resid, Toast.LENGTH_LONG).show();
    }
    boolean VerifyBeforeAction(){
        boolean retVal=true;
        Integer result=VerifyFields();
        if(result==null)
            return retVal;
        else{
            ShowToast(result);
        }
        retVal=false;
        return retVal;

    }
    /**
     * Text that is empty or only whitespace, such as "  ", fails.
     */
    boolean VerifyNotEmpty(View v, String edit) {
        boolean retVal = false;
        if (edit.trim().length() == 0) {
            retVal = true;
        }
        if(v instanceof EditText) {
            SetHighLight(v, false);
            if (retVal) {
                ((EditText) v).setError("This field is required");
            } else {
                ((EditText) v).setError(null);
            }
        }
        else {
            SetHighLight(v, retVal);
        }
        return  !retVal;
    }

}
