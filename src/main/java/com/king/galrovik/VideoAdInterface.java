/*
 * Builds a full-screen ad overlay from the video_ad_interface layout, adds it hidden to the given
 * FrameLayout, and drives it from player callbacks. onConnected stores the PlayerControl that the
 * mCTA and close-button taps forward to, and shows the overlay unless onUiVisibilityChanged last
 * asked for it hidden; onDisconnected hides it and drops the control. onVideoLengthChanged picks
 * between a countdown layout and a close-only layout when the length is zero. onSeek moves the bar
 * and rewrites the remaining-seconds label on the UI thread.
 */
package com.king.galrovik;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

@Keep
public class VideoAdInterface implements PlayerInterface
{
    /**
     * Used to inflate the layout and to post view changes onto the UI thread.
     */
    private Activity 		mActivity 		= null;
    private FrameLayout 	mRoot 			= null;
    private ProgressBar 	mTimeline 		= null;
    private TextView 		mTimeLabel 		= null;
    private TextView 		mCTA 			= null;
    private ImageView 		mCloseButton 	= null;
    /**
     * Null whenever no player is connected, which is why every tap handler checks it first.
     */
    private PlayerControl 	mControl 		= null;
    /**
     * Remembers the last onUiVisibilityChanged request so that a later onConnected honours it;
     * starts true, so the first connect shows the overlay.
     */
    private boolean 		mIsUiVisible	= true;

    public VideoAdInterface(FrameLayout viewgroup)
    {
        // The cast requires the container's context to be an Activity; any other context throws
        // ClassCastException here.
        mActivity 		= (Activity)viewgroup.getContext();
        // Inflating with no parent drops the layout root's own layout params; the params given to
        // addView below take their place.
        mRoot 			= (FrameLayout)((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_ad_interface, null);
        // Hidden until a player connects, so no ad controls appear before there is a control to
        // act on.
        mRoot.setVisibility(View.GONE);

        mTimeline = mRoot.findViewById(R.id.time_bar);
        mTimeLabel = mRoot.findViewById(R.id.time_label);
        mCTA = mRoot.findViewById(R.id.cta_label);
        mCloseButton = mRoot.findViewById(R.id.close_button);

        mCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mControl is set only between onConnected and onDisconnected; taps outside that
                // window are ignored.
                if (mControl != null) {
                    // Forwards the tap to the player with click type 1.
                    mControl.click(1);
                }
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControl != null) {
                    // Asks the player to stop with stop type 2.
                    mControl.stop(2);
                }
            }
        });

        // MATCH_PARENT in both directions makes the overlay cover the whole container.
        viewgroup.addView(mRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onConnected(PlayerControl control)
    {
        mControl = control;

        if(mIsUiVisible)
        {
            mRoot.setVisibility(View.VISIBLE);
        }
        else
        {
            mRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDisconnected()
    {
        mRoot.setVisibility(View.GONE);
        mControl = null;
    }

    @Override
    public void onBufferingUpdate(int percent)
    {
    }

    @Override
    public void onBufferingStart()
    {
    }

    @Override
    public void onBufferingEnd()
    {
    }

    @Override
    public void onVideoTapped()
    {
    }

    @Override
    public void onVideoLengthChanged(int msec)
    {
        // A zero length leaves only the close button; any other length shows the countdown. For
        // example, 15000 ms hides the close button and sets the bar's max to 15000.
        if(msec == 0)
        {
            mCTA.setVisibility(View.GONE);
            mTimeLabel.setVisibility(View.GONE);
            mTimeline.setVisibility(View.GONE);

            mCloseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mCTA.setVisibility(View.VISIBLE);
            mTimeLabel.setVisibility(View.VISIBLE);
            mTimeline.setVisibility(View.VISIBLE);
            // The max is in milliseconds, the same unit onSeek uses for progress.
            mTimeline.setMax(msec);

            mCloseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlay()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onSeek(final int msec)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mTimeline.setProgress(msec);
                // Remaining whole seconds come from integer division: max 15000 and progress 4200
                // give 10800 / 1000 = 10, shown as "Ad : 10".
                mTimeLabel.setText("Ad : " + (mTimeline.getMax() - mTimeline.getProgress())/1000);
            }
        });
    }

    @Override
    public void onSizeChanged(int width, int height)
    {
    }

    @Override
    public void onUiVisibilityChanged(final boolean visible) {

        // Stored on the calling thread before the post, so an onConnected that arrives later
        // already sees the new value.
        mIsUiVisible = visible;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visible)
                {
                    mRoot.setVisibility(View.VISIBLE);
                }
                else
                {
                    mRoot.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onUiLayoutChanged(int element, String filepath, boolean visible) {
    }

    @Override
    public void onUiLayoutReset() {
    }
}
