package com.teltalin.teltalin;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks the text in 2px steps from mTextSize down to MIN_TEXT_SIZE until the wrapped height fits
 * the view, then cuts the last visible line with an ellipsis.
 */
public class AutoResizeTextView extends TextView {

	private boolean mNeedsResize = false;
	private float mTextSize;
	private float mMaxTextSize = 0;
	private float mSpacingMult = 1.0f;
	private float mSpacingAdd = 0.0f;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// setText inside resizeText also lands here, so the flag is cleared only after that call
		// returns.
		mNeedsResize = true;
		// reset the text size before the next resize
		resetTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// resizeText sets the fitted size through super, so mTextSize keeps the size set here.
		mTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mTextSize = getTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		mSpacingMult = mult;
		mSpacingAdd = add;
	}

	private void resetTextSize() {
		if (mTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			mMaxTextSize = mTextSize;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs before super.onLayout so the children are laid out at the new size.
		if (changed || mNeedsResize) {

			// Limits exclude compound padding, which includes any compound drawables.
			int widthLimit = right - left
					- getCompoundPaddingLeft()
					- getCompoundPaddingRight();
			int heightLimit = bottom - top
					- getCompoundPaddingBottom()
					- getCompoundPaddingTop();
			resizeText(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// Do not resize if the view does not have dimensions or there is no text

		if ((text == null) || text.length() == 0 || (height <= 0) || (width <= 0) || (mTextSize == 0)) {
			// mNeedsResize stays true here, so the next layout tries again.
			return;
		}

		if (getTransformationMethod() != null) {
			text = getTransformationMethod().getTransformation(text, this);
		}

		TextPaint targetPaint = getPaint();

		float targetTextSize = mMaxTextSize > 0 ? Math.min(mTextSize, mMaxTextSize) : mTextSize;

		// Until we either fit within our text view or we had reached our min size, we will continue decrementing by 2px and re-measuring
		int textHeight = getTextHeight(text, targetPaint, width, targetTextSize);
		while ((textHeight > height) && (targetTextSize > MIN_TEXT_SIZE)) {
			// The clamp makes the loop land exactly on 10, e.g. 15, 13, 11, 10, so the equality
			// check below can match.
			targetTextSize = Math.max(targetTextSize - 2, MIN_TEXT_SIZE);
			textHeight = getTextHeight(text, targetPaint, width, targetTextSize);
		}

		// If the text still does not fit at the min size, truncate it with an ellipsis
		if ((targetTextSize == MIN_TEXT_SIZE) && (textHeight > height)) {
			TextPaint textPaint = new TextPaint(targetPaint);
			textPaint.setTextSize(targetTextSize);
			StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
			int lineCount = staticLayout.getLineCount();
			if (lineCount > 0) {
				// The line at the bottom edge is partly cut off, so the one above it is kept. If
				// none is fully visible, the text is cleared.
				int lastLine = staticLayout.getLineForVertical(height) - 1;
				if (lastLine < 0) {
					setText("");
				} else {
					int start = staticLayout.getLineStart(lastLine);
					int end = staticLayout.getLineEnd(lastLine);
					float lineWidth = staticLayout.getLineWidth(lastLine);
					float ellipseWidth = textPaint.measureText(mEllipsis);
					// Drops one character at a time from the end of that line until the line plus
					// "..." fits. Any exception stops the trimming.
					while (width < lineWidth + ellipseWidth) {
						try {
							lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());

						} catch (Exception mE) {mE.printStackTrace();break;}
					}
					setText(text.subSequence(0, end < 0 ? 0 : end) + mEllipsis);
				}
			}
		}

		// Apply the computed size and reapply the line spacing; mTextSize keeps the configured size
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		setLineSpacing(mSpacingAdd, mSpacingMult);

		mNeedsResize = false;
	}

	// Set the text size of the text paint object and use a static layout to render text off screen before measuring
	private int getTextHeight(CharSequence source, TextPaint originalPaint, int width, float textSize) {
		// Update the text paint object
		TextPaint paint = new TextPaint(originalPaint);
		paint.setTextSize(textSize);
		// Draw using a static layout
		StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
		// Measures on a copy of the paint, so the view's own paint keeps its size.
		return layout.getHeight();
	}

	private static final String mEllipsis = "...";
	private static final float MIN_TEXT_SIZE = 10;
}
