/*
 * Draws a short white circle over the children that grows from the touch point to the farthest
 * corner and fades out, then reports the end to a listener. A touch down is recorded either by
 * onInterceptTouchEvent, for taps on a child, or by onTouchEvent, for taps on the container
 * itself. A release inside the bounds, or performClick, calls startRipple. The running flag lets
 * only one ripple start when both paths fire for the same tap. startRipple drives radius with a
 * ValueAnimator while dispatchDraw paints the circle after the children. A main-thread Runnable
 * posted for the same duration ends the ripple and calls the listener.
 */
package com.teltalin.teltalin;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A container (usually around a button) that draws a short expanding ripple when tapped or
 * clicked, and calls OnRippleCompleteListener.onComplete when the ripple ends. A tap on a
 * clickable child still clicks the child and also starts the ripple.
 */
public class RippleView extends RelativeLayout {

    /**
     * Called on the main thread by the complete Runnable once the ripple has been cleared.
     */
    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

    /**
     * Used both as the animator's length and as the delay before completion, so the circle reaches
     * full size just as the listener fires.
     */
    private static final long DURATION_MS = 90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the main looper so that complete runs on the UI thread, where invalidate and the
     * listener belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRippleCompleteListener onCompletionListener;
    private ValueAnimator animator;
    /**
     * True from startRipple until complete runs; it blocks a second start and gates drawing and
     * animator updates.
     */
    private boolean running = false;
    /**
     * A value of -1 means no touch was recorded, so startRipple centres the ripple instead.
     */
    private float touchX = -1, touchY = -1;
    private float centerX, centerY;
    private float radius = 0;
    private float maxRadius = 0;

    /**
     * Clears the flag before cancelling, so a frame that comes late cannot set radius again. It
     * then zeroes radius and invalidates to erase the circle before notifying the listener.
     */
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            running = false;
            if (animator != null)
                animator.cancel();
            radius = 0;
            invalidate();
            if (onCompletionListener != null)
                onCompletionListener.onComplete(RippleView.this);
        }
    };

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A layout is flagged not to draw by default; clearing the flag lets its own drawing pass
        // run.
        setWillNotDraw(false);
        // Taps on the container itself then go through onTouchEvent to performClick, which starts
        // the ripple.
        setClickable(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children keep their touches; a tap that ends inside this view also starts the ripple.
        if (isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getX() >= 0 && event.getX() <= getWidth()
                    && event.getY() >= 0 && event.getY() <= getHeight()) {
                // The release must fall within 0..width and 0..height, so a finger dragged off the
                // view gives no ripple.
                startRipple();
            }
        }
        // The event is never stolen here, so children still receive their full gesture.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The click listeners run first and the ripple starts after them. The result also counts
        // as handled when a completion listener is set.
        boolean handled = super.performClick();
        startRipple();
        return handled || onCompletionListener != null;
    }

    // A ripple already running is not restarted.
    private void startRipple() {
        if (running)
            return;
        running = true;
        int w = getWidth(), h = getHeight();
        // A click with no recorded touch, such as from a keyboard, uses the centre. For example, a
        // 100x40 view gives (50, 20).
        centerX = touchX >= 0 ? touchX : w / 2f;
        centerY = touchY >= 0 ? touchY : h / 2f;
        // The position is consumed so that a later click without a touch does not reuse it.
        touchX = touchY = -1;
        // The distance to the farthest corner, so the circle covers the whole view. For example, a
        // tap at (20, 10) in 100x40 gives hypot(80, 30) ≈ 85.4.
        maxRadius = (float) Math.hypot(Math.max(centerX, w - centerX), Math.max(centerY, h - centerY));

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates that arrive after complete has reset the ripple are ignored, so radius
                // stays 0.
                if (!running)
                    return;
                radius = maxRadius * (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        // The listener is called when the ripple's time is up, whether frames were drawn or not.
        handler.postDelayed(complete, DURATION_MS);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (running && radius > 0 && maxRadius > 0) {
            // Opacity falls linearly from 90 at the start to 0 at full size. For example, at half
            // the radius it is 45.
            paint.setAlpha((int) (90 * (1f - radius / maxRadius)));
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A ripple in flight still completes, so the action is not lost.
        if (animator != null)
            animator.cancel();
        // The posted complete Runnable is not removed here, so the listener still fires after
        // detach.
        super.onDetachedFromWindow();
    }
}
