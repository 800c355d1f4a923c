package com.teltalin.teltalin.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Scales a drawable resource to exactly fill a view and sets it as the background. The bitmap is
 * rebuilt each time the view changes size.
 */
public class BitmapCommon
{

    public static void SetBackground(final View view, final Context context, final int resId)
    {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            // Holds the bitmap currently used as the background, so it can be recycled once a
            // newer one replaces it.
            Bitmap mBmp = null;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Only rebuild the background when the size of the view has changed
                if (((oldRight - oldLeft) != (right - left)) || ((oldBottom - oldTop) != (bottom - top)))
                {
                    // Its possible that the layout is not complete in which case we will get all zero values for the positions, so ignore the event
                    if (left != right && top != bottom)
                    {
                        // inScaled false decodes at the resource's own pixel size and skips
                        // density scaling, because the image is scaled to the view next anyway.
                        // RGB_565 uses 2 bytes per pixel and has no alpha. A 1080x1920 view takes
                        // about 4.1 MB.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inScaled                = false;
                        o.inPreferredConfig       = Bitmap.Config.RGB_565;
                        Bitmap decoded            = BitmapFactory.decodeResource(context.getResources(), resId, o);
                        Bitmap resized            = Bitmap.createScaledBitmap(decoded, view.getWidth(), view.getHeight(), true);

                        // createScaledBitmap hands back decoded itself when the sizes already match.
                        if (decoded != resized)
                        {
                            decoded.recycle();
                        }
                        view.setBackground(new BitmapDrawable(context.getResources(), resized));

                        // The old bitmap is recycled only after the new background is set, so the
                        // view never draws a recycled bitmap.
                        if (mBmp != null)
                        {
                            mBmp.recycle();
                        }

                        mBmp = resized;
                    }
                }
            }
        });
    }
}
