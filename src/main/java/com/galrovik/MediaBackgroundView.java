/*
 * Shows a bitmap or background resource stretched to the view's bounds with FIT_XY, and stores
 * placement, scaling, handle and x, y, w, h values passed along with each image. The fields are
 * public and only recorded here; this class does not use them for its own layout.
 */
package com.galrovik;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class MediaBackgroundView extends ImageView {
    private static String TAG = "GalrovikSDK";

    public int mPlacement = GalrovikSDK.GALROVIK_PLACEMENT_CENTER;
    public int mScaling = GalrovikSDK.GALROVIK_SCALING_FULL;
    public int mHandle = 0;
    public int mX = 0;
    public int mY = 0;
    public int mW = 0;
    public int mH = 0;

    public MediaBackgroundView(Context context)
    {
        super(context);
        setAdjustViewBounds(false);
        setWillNotDraw(false);
        setScaleType(ScaleType.FIT_XY);
        // Starts with no image, handle 0 and a zero rectangle.
        updateImage(null, mPlacement, mScaling, 0, 0, 0, 0, 0);

    }

    public void updateImageFromResource(int resId, int placement, int scaling, int handle, int x, int y, int w, int h) {
        // Sets the background, not the image drawable, so getImageWidth and getImageHeight still
        // report the image set by updateImage.
        setBackgroundResource(resId);
        mPlacement = placement;
        mScaling = scaling;
        mHandle = handle;
        mX = x;
        mY = y;
        mW = w;
        mH = h;
    }

    public void updateImage(Bitmap image, int placement, int scaling, int handle, int x, int y, int w, int h)
    {

        if (image == null) {
            setImageDrawable(null);
            // The handle argument is ignored when the image is cleared.
            mHandle = 0;
        } else {
            setImageBitmap(image);
            mHandle = handle;
        }
        mPlacement = placement;
        mScaling = scaling;
        mX = x;
        mY = y;
        mW = w;
        mH = h;
    }
    
    public int getImageWidth() {
        // Intrinsic size of the image, not of the view; 0 when there is none.
        return (getDrawable() == null) ? 0 : getDrawable().getIntrinsicWidth();
    }

    public int getImageHeight() {
        return (getDrawable() == null) ? 0 : getDrawable().getIntrinsicHeight();
    }
}
