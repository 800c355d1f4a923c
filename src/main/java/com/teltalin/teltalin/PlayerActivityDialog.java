/*
 * A frameless loading dialog that cannot be cancelled and shows a tip image, a title and a message
 * taken from its arguments, with a progress indicator. Build it with newInstance, show it, and
 * call hideProgressBar once loading is done; that call swaps the progress indicator for a
 * tap-to-start prompt and lets a tap close the dialog. When a dismissal follows hideProgressBar,
 * onDismiss calls the host activity's onArticleSelected, at most once while active stays false.
 * The static shown flag is shared by all instances and stops show from opening a second dialog
 * until some instance is dismissed.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class PlayerActivityDialog extends DialogFragment
{
    /**
     * These view fields are set in onCreateView and are null before it, so hideProgressBar must
     * not run before the view exists.
     */
    private ImageView mImgMainCenterBoxTip;
    private TextView tvMainCenterBoxBody;
    private RelativeLayout rlMainCenterBox;
    private View includeProgressBar;
    private View tvMainCenterBoxTapToStart;
    /**
     * Set only by hideProgressBar; until then, taps on the box are ignored and onDismiss does not
     * reach the callback.
     */
    private boolean canTapToStart = false;
    /**
     * onDismiss calls the callback only while this is true and then clears it; it is public, so
     * code outside this class can set it again.
     */
    public boolean active = true;

    // Container Activity must implement this interface
    public interface OnHeadlineSelectedListener {
        public void onArticleSelected();
    }
    /**
     * Set in onAttach from the host activity.
     */
    OnHeadlineSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity, so a wrong host is caught at attach time and not at the first dismissal.
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Shared by every instance. While true, show() does nothing. Any dismissal clears it, also one
     * while loading or when the host is destroyed.
     */
    public static boolean shown = false;

    @Override
    public void show(FragmentManager manager, String tag)
    {
        if (shown)
            return;
        super.show(manager, tag);
        shown = true;
    }

    static int instanceId = 0;
    /**
     * Each new instance takes the next counter value (0, 1, 2, ...), which is used only to tell
     * instances apart in the log lines.
     */
    int myId = instanceId++;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Log.d("cantaptostartdismiss", "dismiss " + myId + " " + this.canTapToStart + " " + active);
        // The dialog is gone either way, so shown is cleared. A dismissal that arrives before
        // hideProgressBar is otherwise ignored: super.onDismiss is not called.
        shown = false;
        // True only after hideProgressBar, so only a dismissal after loading reaches the callback
        // and super.onDismiss.
        if (this.canTapToStart)
        {
            if (active)
                mCallback.onArticleSelected();
            active = false;
            Log.d("cantaptostartdismiss", "active set to false " + myId);
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Because the dialog cannot be cancelled, back presses do not close it, and during loading
        // nothing else closes it either.
        super.onCreate(savedInstanceState);
        /** Frameless dialog style */
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialog);

        /** Make this dialog not cancelable */
        setCancelable(false);
    }

    /**
     * The values go into the argument Bundle, so they survive the fragment being re-created, and
     * onViewCreated reads them from there.
     */
    public static PlayerActivityDialog newInstance(String title, int imagenum, String message)
    {
        PlayerActivityDialog myFragment = new PlayerActivityDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("imagenum", imagenum);
        args.putString("message", message);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        view = inflater.inflate(R.layout.activity_player_center_box, container);
        mImgMainCenterBoxTip = (ImageView) view.findViewById(R.id.imgMainCenterBoxTip);
        tvMainCenterBoxBody = (TextView) view.findViewById(R.id.tvMainCenterBoxBody);
        rlMainCenterBox = (RelativeLayout) view.findViewById(R.id.rlMainCenterBox);
        includeProgressBar = view.findViewById(R.id.includeProgressBar);
        tvMainCenterBoxTapToStart = view.findViewById(R.id.tvMainCenterBoxTapToStart);

        // Touches outside the box are ignored until hideProgressBar turns this on.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        includeProgressBar.setVisibility(View.VISIBLE);
        // If the argument is missing, tip 3 is used; see setTipImage for values outside 1 to 8.
        int tipResourceInt = getArguments().getInt("imagenum", 3);
        setTipImage(tipResourceInt);

        String bodyMessage = getArguments().getString("message", "");
        tvMainCenterBoxBody.setText(bodyMessage);

        rlMainCenterBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap before loading finishes does nothing, so the box cannot be closed early.
                if (canTapToStart)
                    dismiss();
            }
        });

        // Falls back to "Enter Name" when no title argument was given.
        String title = getArguments().getString("title", "Enter Name");
        ((TextView) view.findViewById(R.id.tvMainCenterBoxTitle)).setText(title);
    }

    /**
     * Values 1 to 8 pick the drawables tip1 to tip8; any other value, for example 0 or 9, hits the
     * default case, and the image stays as the layout set it.
     */
    private void setTipImage(int tipGroupInt)
    {
        switch (tipGroupInt)
        {
            case 1:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip1));
                break;
            case 2:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip2));
                break;
            case 3:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip3));
                break;
            case 4:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip4));
                break;
            case 5:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip5));
                break;
            case 6:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip6));
                break;
            case 7:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip7));
                break;
            case 8:
                mImgMainCenterBoxTip.setImageDrawable(getResources().getDrawable(R.drawable.tip8));
                break;
            default:
                break;
        }
    }

    /**
     * Ends the loading state: hides the progress view, shows the tap prompt and enables
     * tap-to-close. It needs the views from onCreateView and a live dialog.
     */
    public void hideProgressBar()
    {
        Log.d("cantaptostartdismiss", "hide " + myId + " " + this.canTapToStart + " " + active);
        Log.d("cantaptostart", "val " + getId() + " " + canTapToStart);
        includeProgressBar.setVisibility(View.GONE);
        tvMainCenterBoxTapToStart.setVisibility(View.VISIBLE);
        this.canTapToStart = true;
        Log.d("cantaptostartdismiss", "active set to true " + myId);
        // From now on a touch outside the box also closes the dialog, and that dismissal goes
        // through onDismiss with canTapToStart true.
        getDialog().setCanceledOnTouchOutside(true);
    }
}
