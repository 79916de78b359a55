/*
 * Wraps a MediaItem and, for an ImageItem, shows its bitmap in an ImageView added to the given
 * container, with taps forwarded to the item's click. The playback calls pass straight through to
 * the item.
 */
package com.king.galrovik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Keep;

@Keep
public class DecorHolder {
    private View mView;
    private MediaItem mItem;

    public DecorHolder(ViewGroup container, MediaItem item) {
        mItem = item;

        if (mItem instanceof ImageItem) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setImageBitmap(((ImageItem) mItem).getBitmap());

            container.addView(imageView);
            mView = imageView;

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItem.click(0);
                }
            });
        }

        // Playback starts at construction for every item type, whether or not a view was created.
        mItem.play();
    }

    /**
     * Needs a view that still has a parent, which holds only for a wrapped ImageItem not yet
     * removed.
     */
    public void remove() {
        ((ViewGroup) mView.getParent()).removeView(mView);
    }

    public MediaItem getItem() {
        return mItem;
    }

    public void play() {
        mItem.play();
    }

    public void pause() {
        mItem.pause();
    }

    public void stop(int flags) {
        mItem.stop(flags);
    }
}
