/*
 * Dialog fragment that records its own dismissal, so a caller can later ask IsDismissed whether it
 * has closed.
 */
package com.teltalin.teltalin.Common;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentExt extends DialogFragment
{
    private boolean mDismissed = false;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Set after the base dismissal runs, and nothing resets it, so it stays true for this
        // instance.
        mDismissed = true;
    }

    public boolean IsDismissed()
    {
        return mDismissed;
    }
}
