/*
 * A ScrollView that runs a listener when the bottom of its last child comes into view, at most
 * once every 500 ms.
 */
package com.teltalin.teltalin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that runs a callback when the user scrolls to the bottom of its last child.
 */
public class ScrollEndScrollView extends ScrollView
{
    private Runnable ScrollEnded = null;

    public ScrollEndScrollView(Context context)
    {
        super(context);
    }
    public ScrollEndScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ScrollEndScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setLoadMoreListener(Runnable action) {
        ScrollEnded = action;
    }

    long LastTime = -1;
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Needs at least one child view.
        View view = getChildAt(getChildCount() - 1);
        // diff is how far the bottom of the last child lies below the visible area: for example
        // 2000 - (800 + 1200) = 0, which counts as reaching the end.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));

        if (diff <= 0)
        {
            //! Load next results, at most once every 500 ms
            if (LastTime == -1 || LastTime + 500 < System.currentTimeMillis())
            {
                // The time is recorded even when no listener is set.
                LastTime = System.currentTimeMillis();
                if (ScrollEnded != null)
                    ScrollEnded.run();
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
