/*
 * Touch listener for the three draggable markers on the player's time bar: the playback position,
 * the loop A start and the loop B end. Each marker is told apart by its view tag. A drag moves the
 * marker's left margin within fixed bounds. On release, its pixel position is divided by
 * timeBarPixelProgress to get a time, which either seeks the song or sets a loop bound.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class SwipeDetector implements View.OnTouchListener {

    RelativeLayout.LayoutParams lp;
    View v;
    int maxMoveLeft = 0;
    int maxMoveRight = 0;
    /**
     * isFirstTouchTime makes isPlaying sample the player state once per gesture, before
     * ACTION_DOWN pauses playback. It is reset on release.
     */
    boolean isPlaying, isFirstTouchTime = true;
    private final Activity activity;

    public SwipeDetector(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View touch_v, MotionEvent touch_me) {
        v = touch_v;
        if (isFirstTouchTime) {
            isFirstTouchTime = false;
            isPlaying = PlayerActivity.midiService.isPlaying();
        }
        // The layout params are chosen by the view's tag on every event. Views with any other tag
        // keep the params from an earlier touch.
        if (v.getTag().equals(activity.getString(R.string.progress_bar))) {
            lp = (RelativeLayout.LayoutParams) ((PlayerActivity) activity).imgMainBottomBarProgressBar
                    .getLayoutParams();
        } else if (v.getTag().equals(activity.getString(R.string.progress_bar_A))) {
            lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.rlMainLoopA).getLayoutParams();
        } else if (v.getTag().equals(activity.getString(R.string.progress_bar_B))) {
            lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.rlMainLoopB).getLayoutParams();
        }
        switch (touch_me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i("What", "ACTION_DOWN");
                // The bounds are set on each press. For example, a 1080 px screen and a 1000 px
                // bar give maxMoveLeft 80. A 40 px marker with 5 dp at density 2 gives
                // maxMoveRight 1000 - 40 - 10 = 950.
                maxMoveLeft = PlayerActivity.screenWidth - ((PlayerActivity) activity).imgMainBottomBarBGScrollable.getWidth();
                int magicSpaceBetweenLoopsAndScrollableImage = 5;
                maxMoveRight = (((PlayerActivity) activity).imgMainBottomBarBGScrollable.getWidth() - v.getWidth()) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, magicSpaceBetweenLoopsAndScrollableImage, activity.getResources().getDisplayMetrics());
                if (v.getTag().equals(activity.getString(R.string.progress_bar))) {
                    ((PlayerActivity) activity).pauseMusic();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float X = touch_me.getRawX();
                // change equals X minus maxMoveLeft, clamped to the range 0 to maxMoveRight. With
                // maxMoveLeft 80, a raw X of 580 gives a margin of 500.
                float change = -(maxMoveLeft - X);
                if (change > maxMoveRight) {
                    change = maxMoveRight;
                }
                if (change < 0) {
                    change = 0;
                }
                lp.leftMargin = (int) change;
                v.setLayoutParams(lp);
                // The margin is divided by timeBarPixelProgress and then multiplied by 1000 for
                // the display. For example, 500 px at 2.5 gives 200, which is passed as 200000.
                // Only the playback marker updates the shown time.
                int timeInSong = (int) (change / ((PlayerActivity) activity).timeBarPixelProgress);
                if (v.getTag().equals(activity.getString(R.string.progress_bar))) {
                    ((PlayerActivity) activity).updateCurrentTimeInSong(timeInSong * 1000L);
                }
                return true;
            // A cancelled drag ends like a release, where the marker was left.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.i("What", "ACTION_UP");
                // The release position comes from v.getLeft(), the laid-out marker position,
                // rather than from the last computed margin.
                int i = (int) (v.getLeft() / ((PlayerActivity) activity).timeBarPixelProgress);
                if (v.getTag().equals(activity.getString(R.string.progress_bar))) {
                    Handler handler = new Handler();
                    // The keyboard reset waits 50 ms, while the seek below runs at once with the
                    // play state sampled at the start of the gesture.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((PlayerActivity) activity).resetKeyboardNotesABC_DRM_FINGERS();
                        }
                    }, 50);
                    PlayerActivity.midiService.findEventByTimeInSong(i, isPlaying);
                    ((PlayerActivity) activity).findEventByCurrentTime(i);
                } else if (v.getTag().equals(activity.getString(R.string.progress_bar_A))) {
                    PlayerActivity.loopATime = i;
                } else if (v.getTag().equals(activity.getString(R.string.progress_bar_B))) {
                    // The loop B end uses the marker's right edge (left + width), while loop A
                    // uses its left edge.
                    PlayerActivity.loopBTime = (int) ((v.getLeft() + v.getWidth()) / ((PlayerActivity) activity).timeBarPixelProgress);
                }
                isFirstTouchTime = true;
                return true;
            default:
                return false;
        }
    }
}
