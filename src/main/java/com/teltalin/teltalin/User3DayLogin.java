/*
 * Shows a three-day login streak: two day icons, a free-song icon and a message, all driven by the
 * static DayCount. Each instance registers a weak reference in a static list. SetDayCount updates
 * the shared count and refreshes every instance still alive, and Destory removes this instance's
 * entry. Tapping the root view asks the main activity to check for a bonus and show its popup.
 */
package com.teltalin.teltalin;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class User3DayLogin {
    /**
     * Shared by all instances; it starts at -1, and any value of 1 or less shows only the first
     * day as reached.
     */
    static int DayCount = -1;
    View mRootView;
    ImageView mDay1;
    ImageView mDay2;
    ImageView mDay3;
    TextView mMessageView;
    /**
     * Weak references keep this registry from holding views alive; entries whose target was
     * collected are skipped by SetDayCount.
     */
    static List<WeakReference<User3DayLogin>> mItems = new ArrayList<>();


    public static void SetDayCount(int DayCount) {
        User3DayLogin.DayCount = DayCount;
        for (WeakReference<User3DayLogin> item : mItems) {
            User3DayLogin old = item.get();
            if (old != null)
                old.EnsureDays();
        }
    }

    public User3DayLogin(final MainActivity activity, final View layoutView) {
        this.mRootView = layoutView;

        mRootView.setClickable(true);
        mRootView.setFocusable(true);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.checkBonusAndDisplayPopup();
            }
        });
        this.mDay1 = (ImageView) this.mRootView.findViewById(R.id.imgDay1);
        this.mDay2 = (ImageView) this.mRootView.findViewById(R.id.imgDay2);
        this.mDay3 = (ImageView) this.mRootView.findViewById(R.id.imgDay3);
        this.mMessageView = (TextView) this.mRootView.findViewById(R.id.tv3Days);

        // The instance registers itself before its first draw, so later SetDayCount calls refresh
        // it.
        mItems.add(new WeakReference<>(this));
        EnsureDays();
    }

    /**
     * Removes only the first entry pointing to this instance; other entries are left in place.
     */
    public void Destory() {
        int pos = -1;
        for (int i = 0; i < mItems.size(); i++) {
            User3DayLogin old = mItems.get(i).get();
            if (old == this) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            mItems.remove(pos);
        }
    }

    void SetFreeItem(ImageView view, boolean state) {

        if (state) {
            view.setImageResource(R.drawable.icon_free_song_active);
        } else {
            view.setImageResource(R.drawable.icon_free_song_empty);
        }
    }

    void SetItem(ImageView view, boolean state) {

        if (state) {
            view.setImageResource(R.drawable.icon_3day_active);
        } else {
            view.setImageResource(R.drawable.icon_3day_empty);
        }
    }

    /**
     * Day 1 is always shown as reached. For example, a DayCount of 2 marks day 2 active, leaves
     * the free-song icon empty and shows prompt_3day2.
     */
    public void EnsureDays() {
        SetItem(mDay1, true);

        if (DayCount > 1) {
            SetItem(mDay2, true);
        } else {
            SetItem(mDay2, false);
        }

        if (DayCount > 2) {
            SetFreeItem(mDay3, true);
        } else {
            SetFreeItem(mDay3, false);
        }

        // The message view is optional; the icons are updated whether or not it exists.
        if (mMessageView != null) {
            if (DayCount <= 1) {
                mMessageView.setText(R.string.prompt_3day);
            } else if (DayCount == 2) {
                mMessageView.setText(R.string.prompt_3day2);
            } else {
                mMessageView.setText(R.string.prompt_3day3);
            }
        }
    }

}
