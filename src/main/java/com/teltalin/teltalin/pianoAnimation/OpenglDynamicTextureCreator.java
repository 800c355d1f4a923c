/*
 * Builds one OpenGL texture atlas and hands out UV rects into it. Initialize packs solid swatches,
 * circles, rounded note bars and two sets of ASCII glyphs (plain and outlined) into a bitmap shelf
 * by shelf, uploads it as a new texture and drops the bitmap. Later getResourceFrame decodes
 * drawables into the space left over, uploads just that area and caches the frame by id. Text
 * drawing reads the glyph frames and metrics plus the scale, shading and row-center settings,
 * which stay in effect until changed. Initialize must run first, on a thread with a current GL
 * context; until then the frames are null and the handle is -1.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.teltalin.teltalin.R;

import java.util.HashMap;
import java.util.Map;

/**
 * One texture atlas for every renderer: solid fills, circles, note bars, keyboard bitmaps and the
 * ASCII glyphs, drawn with Canvas into a Bitmap and uploaded once. Frames are UV rects (0..1).
 * Used on the GL thread only.
 */
public class OpenglDynamicTextureCreator {

    /**
     * Printable ASCII range; glyph arrays are indexed by code minus FIRST_CHAR, giving 126 - 32 +
     * 1 = 95 entries.
     */
    private static final int FIRST_CHAR = 32;
    private static final int LAST_CHAR = 126;
    private static final float GLYPH_TEXT_SIZE = 64f;
    // Space around each glyph for the outline of shaded text
    private static final int GLYPH_MARGIN = 4;
    /**
     * Empty pixels left to the right of and below every allocation, so neighbouring items never
     * touch.
     */
    private static final int PADDING = 2;
    /**
     * Alpha out of 255 used for the faded note bars and circles.
     */
    private static final int FADED_ALPHA = 110;

    private final Context mContext;
    private int mSize;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Stays -1 until Initialize generates the texture.
     */
    private int mTextureHandle = -1;

    // shelf packing of the atlas
    private int mCursorX;
    /**
     * mCursorY is the top of the current shelf; mRowHeight is the tallest padded item on it and is
     * added to mCursorY when a new shelf starts.
     */
    private int mCursorY;
    private int mRowHeight;

    private RectF mBlackFrame;
    private RectF mGrayFrame;
    private RectF mRedFrame;
    private RectF mDarkRedFrame;
    private RectF mRedCircleFrame;
    private RectF mBlackCircleFrame;
    private RectF mRightHandFrame;
    private RectF mRightHandFadedFrame;
    private RectF mLeftHandFrame;
    private RectF mLeftHandFadedFrame;
    private RectF mRightHandCircleFrame;
    private RectF mRightHandCircleFadedFrame;
    private RectF mLeftHandCircleFrame;
    private RectF mLeftHandCircleFadedFrame;
    /**
     * Keyed by drawable id, so each resource is decoded and uploaded once per Initialize.
     */
    private final Map<Integer, RectF> mResourceFrames = new HashMap<>();

    private final RectF[] mGlyphFrames = new RectF[LAST_CHAR - FIRST_CHAR + 1];
    private final RectF[] mShadedGlyphFrames = new RectF[LAST_CHAR - FIRST_CHAR + 1];
    private final float[] mGlyphAdvance = new float[LAST_CHAR - FIRST_CHAR + 1];
    /**
     * One height shared by every glyph cell; widths differ per character.
     */
    private int mGlyphCellHeight;
    private float mAscent;
    private float mDescent;
    private float mCapHeight;

    private float mTextScale = 1;
    private boolean mShaded = false;
    private boolean mRowCenter = false;
    /**
     * One rect is refilled for every glyph instead of allocating a new one.
     */
    private final RectF mTmpDest = new RectF();

    public OpenglDynamicTextureCreator(Context context) {
        mContext = context;
    }

    /**
     * Draws the atlas (size x size) and uploads it as a new GL texture.
     */
    public void Initialize(int size) {
        // Resetting the cursor and cache lets a second Initialize pack a fresh atlas from the
        // top-left corner.
        mSize = size;
        mCursorX = 0;
        mCursorY = 0;
        mRowHeight = 0;
        mResourceFrames.clear();
        mBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas = new Canvas(mBitmap);

        int gray = mContext.getResources().getColor(R.color.Gray);
        int red = mContext.getResources().getColor(R.color.Red);
        int right = mContext.getResources().getColor(R.color.falling_right_hand);
        int left = mContext.getResources().getColor(R.color.falling_left_hand);

        // Call order fixes the atlas layout: the first swatch lands at (0,0), the next at (10,0)
        // because each takes 8 + PADDING pixels.
        mBlackFrame = AddSolid(Color.BLACK);
        mGrayFrame = AddSolid(gray);
        mRedFrame = AddSolid(red);
        mDarkRedFrame = AddSolid(Color.rgb(110, 0, 0));
        mRedCircleFrame = AddCircle(red, 255, false);
        mBlackCircleFrame = AddCircle(Color.BLACK, 200, false);
        mRightHandFrame = AddNoteBar(right, 255);
        mRightHandFadedFrame = AddNoteBar(right, FADED_ALPHA);
        mLeftHandFrame = AddNoteBar(left, 255);
        mLeftHandFadedFrame = AddNoteBar(left, FADED_ALPHA);
        mRightHandCircleFrame = AddCircle(right, 255, true);
        mRightHandCircleFadedFrame = AddCircle(right, FADED_ALPHA, true);
        mLeftHandCircleFrame = AddCircle(left, 255, true);
        mLeftHandCircleFadedFrame = AddCircle(left, FADED_ALPHA, true);
        // Glyphs come last; if the atlas runs out, the remaining glyph frames stay null and
        // DrawTextUnAligned skips them.
        AddGlyphs();

        int[] handles = new int[1];
        GLES20.glGenTextures(1, handles, 0);
        mTextureHandle = handles[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureHandle);
        // Linear filtering blends nearby texels, which is why the solid and resource frames are
        // inset from their cell edges.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);

        // Later resource frames are uploaded on their own, so the big bitmap is not kept.
        mCanvas = null;
        // The packing cursor is kept, so getResourceFrame keeps placing resources after the
        // glyphs.
        mBitmap.recycle();
        mBitmap = null;
    }

    public int getTextureHandle() {
        return mTextureHandle;
    }

    /**
     * Reserves w x h pixels (plus padding); returns the top-left corner, or null when full.
     */
    private int[] Allocate(int w, int h) {
        // Starts a new shelf when the item does not fit horizontally; for size 256, cursor 250 and
        // w 8, 250 + 8 + 2 = 260 > 256, so x goes to 0 and y drops by the shelf height.
        if (mCursorX + w + PADDING > mSize) {
            mCursorX = 0;
            mCursorY += mRowHeight;
            mRowHeight = 0;
        }
        // Null when the shelves reach the bottom or the item is wider than the whole atlas; the
        // cursor may already have moved to a new shelf.
        if (mCursorY + h + PADDING > mSize || w + PADDING > mSize)
            return null;
        int[] pos = new int[] {mCursorX, mCursorY};
        mCursorX += w + PADDING;
        mRowHeight = Math.max(mRowHeight, h + PADDING);
        return pos;
    }

    private RectF ToUV(float left, float top, float right, float bottom) {
        // Pixels become 0..1 coordinates by dividing by the atlas size, e.g. 64 / 1024 = 0.0625.
        return new RectF(left / mSize, top / mSize, right / mSize, bottom / mSize);
    }

    private RectF AddSolid(int color) {
        // An 8x8 swatch, but only its inner 4x4 (offsets 2 to 6) is returned.
        int[] p = Allocate(8, 8);
        Paint paint = new Paint();
        paint.setColor(color);
        mCanvas.drawRect(p[0], p[1], p[0] + 8, p[1] + 8, paint);
        // The inner part only, so linear filtering never reaches the neighbours.
        return ToUV(p[0] + 2, p[1] + 2, p[0] + 6, p[1] + 6);
    }

    private RectF AddCircle(int color, int alpha, boolean border) {
        // 64-pixel cell; radius d/2 - 1 = 31 keeps the anti-aliased edge inside it.
        int d = 64;
        int[] p = Allocate(d, d);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        mCanvas.drawCircle(p[0] + d / 2f, p[1] + d / 2f, d / 2f - 1, paint);
        if (border) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(3);
            stroke.setColor(Color.BLACK);
            stroke.setAlpha(alpha);
            // A 3-pixel stroke centred on radius 29.5 covers 28 to 31, inside both the fill and
            // the 32-pixel half cell.
            mCanvas.drawCircle(p[0] + d / 2f, p[1] + d / 2f, d / 2f - 2.5f, stroke);
        }
        return ToUV(p[0], p[1], p[0] + d, p[1] + d);
    }

    /**
     * Rounded bar for the nine-patch drawing: the corners stay inside the 15/1024 UV border that
     * FallingNotesRenderer uses.
     */
    private RectF AddNoteBar(int color, int alpha) {
        int w = 64;
        int h = 128;
        float radius = 20;
        int[] p = Allocate(w, h);
        // Inset by one pixel so half of the 2-pixel stroke, which falls outside r, stays inside
        // the cell.
        RectF r = new RectF(p[0] + 1, p[1] + 1, p[0] + w - 1, p[1] + h - 1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        mCanvas.drawRoundRect(r, radius, radius, paint);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2);
        stroke.setColor(Color.BLACK);
        stroke.setAlpha(alpha);
        mCanvas.drawRoundRect(r, radius, radius, stroke);
        // Unlike the swatches, the full 64x128 cell is returned.
        return ToUV(p[0], p[1], p[0] + w, p[1] + h);
    }

    private void AddGlyphs() {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(Typeface.DEFAULT_BOLD);
        fill.setTextSize(GLYPH_TEXT_SIZE);
        fill.setColor(Color.WHITE);
        // Copied from fill so the outline shares its typeface and size.
        Paint outline = new Paint(fill);
        outline.setStyle(Paint.Style.STROKE);
        // A 5-pixel stroke reaches 2.5 pixels past the glyph edge, within the 4-pixel margin.
        outline.setStrokeWidth(GLYPH_MARGIN + 1);
        outline.setColor(Color.BLACK);

        Paint.FontMetrics fm = fill.getFontMetrics();
        // FontMetrics ascent is negative (above the baseline), so it is negated into a positive
        // distance.
        mAscent = -fm.ascent;
        mDescent = fm.descent;
        Rect bounds = new Rect();
        fill.getTextBounds("H", 0, 1, bounds);
        // Falls back to 0.7 of the ascent when "H" reports empty bounds.
        mCapHeight = bounds.height() > 0 ? bounds.height() : mAscent * 0.7f;
        // With, for example, ascent 59.4 and descent 15.6, ceil(75) + 8 gives an 83-pixel cell.
        mGlyphCellHeight = (int) Math.ceil(mAscent + mDescent) + 2 * GLYPH_MARGIN;

        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            int i = c - FIRST_CHAR;
            String s = String.valueOf((char) c);
            float advance = fill.measureText(s);
            mGlyphAdvance[i] = advance;
            // The advance rounded up plus a margin on both sides, e.g. advance 35.2 gives 36 + 8 =
            // 44.
            int w = (int) Math.ceil(advance) + 2 * GLYPH_MARGIN;
            // Each character gets a plain cell and then an outlined cell, next to each other
            // unless a shelf wraps between them.
            for (int shaded = 0; shaded < 2; shaded++) {
                int[] p = Allocate(w, mGlyphCellHeight);
                // Stops the whole loop, so this and every later glyph keep a null frame.
                if (p == null)
                    return;
                float x = p[0] + GLYPH_MARGIN;
                float baseline = p[1] + GLYPH_MARGIN + mAscent;
                // The outline goes first so the white fill covers its inner half.
                if (shaded == 1)
                    mCanvas.drawText(s, x, baseline, outline);
                mCanvas.drawText(s, x, baseline, fill);
                RectF uv = ToUV(p[0], p[1], p[0] + w, p[1] + mGlyphCellHeight);
                if (shaded == 1)
                    mShadedGlyphFrames[i] = uv;
                else
                    mGlyphFrames[i] = uv;
            }
        }
    }

    /**
     * Puts a PNG resource into the atlas once and uploads just that part.
     */
    public RectF getResourceFrame(int drawableId) {
        // Only successful lookups are stored, so a failed decode or a full atlas is tried again on
        // the next call.
        RectF cached = mResourceFrames.get(drawableId);
        if (cached != null)
            return cached;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Keeps the file's own pixel size instead of scaling it for screen density.
        opts.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), drawableId, opts);
        if (bmp == null)
            return mBlackFrame;

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] p = Allocate(w, h);
        if (p == null) {
            Log.e("textureCreator", "atlas full");
            return mBlackFrame;
        }
        // texSubImage2D writes into whichever texture is bound, so the atlas is bound first.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureHandle);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, p[0], p[1], bmp);

        // Half a pixel in, so the edges do not sample the neighbours.
        RectF frame = ToUV(p[0] + 0.5f, p[1] + 0.5f, p[0] + w - 0.5f, p[1] + h - 0.5f);
        mResourceFrames.put(drawableId, frame);
        return frame;
    }

    public RectF getBlackFrame() {
        return mBlackFrame;
    }

    public RectF getGrayFrame() {
        return mGrayFrame;
    }

    public RectF getRedFrame() {
        return mRedFrame;
    }

    public RectF getDarkRedFrame() {
        return mDarkRedFrame;
    }

    public RectF getRedCircleFrame() {
        return mRedCircleFrame;
    }

    public RectF getBlackCircleFrame() {
        return mBlackCircleFrame;
    }

    /**
     * faded is true for hand mode 1 (notes drawn faded).
     */
    public RectF getRightHandFrame(boolean faded) {
        // Faded variants use FADED_ALPHA; the full ones use 255.
        return faded ? mRightHandFadedFrame : mRightHandFrame;
    }

    public RectF getLeftHandFrame(boolean faded) {
        return faded ? mLeftHandFadedFrame : mLeftHandFrame;
    }

    public RectF getRightHandCircleFrame(boolean faded) {
        return faded ? mRightHandCircleFadedFrame : mRightHandCircleFrame;
    }

    public RectF getLeftHandCircleFrame(boolean faded) {
        return faded ? mLeftHandCircleFadedFrame : mLeftHandCircleFrame;
    }

    // ================= text =================

    public void SetTextScale(float scale) {
        mTextScale = scale;
    }

    public void SetShaded(boolean shaded) {
        mShaded = shaded;
    }

    public void setRowCenter(boolean rowCenter) {
        mRowCenter = rowCenter;
    }

    /**
     * Height of a text line at scale 1.
     */
    public float getUnscaledTextHeight() {
        return mAscent + mDescent;
    }

    /**
     * Characters outside the printable range draw as '?'.
     */
    private int GlyphIndex(char c) {
        if (c < FIRST_CHAR || c > LAST_CHAR)
            return '?' - FIRST_CHAR;
        return c - FIRST_CHAR;
    }

    private float UnscaledWidth(String text) {
        float width = 0;
        // Sums advances at scale 1; the caller multiplies by the scale.
        for (int i = 0; i < text.length(); i++)
            width += mGlyphAdvance[GlyphIndex(text.charAt(i))];
        return width;
    }

    /**
     * The scale at which text is width pixels wide.
     */
    public float FitTextScale(String text, float width) {
        float unscaled = UnscaledWidth(text);
        // Empty text, or text of zero width, returns 1 instead of dividing by zero.
        if (unscaled <= 0)
            return 1;
        return width / unscaled;
    }

    /**
     * Centered on x; y is the baseline, or the vertical center with setRowCenter(true).
     */
    public void DrawText(AbstractDrawer drawer, String text, float x, float y) {
        if (text == null)
            return;
        // Shifts left by half the scaled width: width 200 at scale 0.5 centred on x 300 starts at
        // 250.
        DrawTextUnAligned(drawer, text, x - UnscaledWidth(text) * mTextScale * 0.5f, y);
    }

    public void DrawTextRight(AbstractDrawer drawer, String text, float right, float y) {
        if (text == null)
            return;
        DrawTextUnAligned(drawer, text, right - UnscaledWidth(text) * mTextScale, y);
    }

    public void DrawTextUnAligned(AbstractDrawer drawer, String text, float left, float y) {
        if (text == null)
            return;
        float scale = mTextScale;
        // In row-center mode the baseline moves down by half the cap height, so capitals sit
        // centred on y; cap height 46 at scale 0.5 adds 11.5.
        float baseline = mRowCenter ? y + mCapHeight * scale * 0.5f : y;
        // The cell top sits ascent plus margin above the baseline, matching where AddGlyphs drew
        // the text inside each cell.
        float top = baseline - (mAscent + GLYPH_MARGIN) * scale;
        float x = left;
        RectF[] frames = mShaded ? mShadedGlyphFrames : mGlyphFrames;
        for (int i = 0; i < text.length(); i++) {
            int index = GlyphIndex(text.charAt(i));
            RectF frame = frames[index];
            float advance = mGlyphAdvance[index] * scale;
            // Spaces and missing frames draw nothing but still advance the pen.
            if (frame != null && text.charAt(i) != ' ') {
                // Converts the UV width back to atlas pixels, then applies the text scale.
                float cellWidth = frame.width() * mSize * scale;
                // Shifted left by the scaled margin so the glyph's pen origin lands exactly on x.
                mTmpDest.set(x - GLYPH_MARGIN * scale, top,
                        x - GLYPH_MARGIN * scale + cellWidth, top + mGlyphCellHeight * scale);
                drawer.AddItem(frame, mTmpDest);
            }
            x += advance;
        }
    }
}
