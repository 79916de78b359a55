/*
 * Builds the regular playback overlay from the video_interface layout, with two bars plus close,
 * play/pause, seek-bar and time-label views, adds it hidden to the given FrameLayout, and keeps it
 * in step with player callbacks. Button and seek-bar input goes to the PlayerControl set by
 * onConnected. onPlay and onPause set mPlaying, which decides whether the play button pauses or
 * plays, and they swap its icon. onVideoTapped fades the overlay in or out through show and hide,
 * using the root's enabled flag to mark a running fade. onUiLayoutChanged lets the player hide
 * parts or replace the close image, and onUiLayoutReset restores the defaults.
 */
package com.king.galrovik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Keep;

@Keep
public class VideoInterface implements PlayerInterface {

    /**
     * Fade length in milliseconds, the unit AlphaAnimation.setDuration takes.
     */
    private static final int 	UI_FADE_TIME 		= 200;
    private static final int 	UI_TIMOUT_TIME 		= 2000;
    /**
     * Written only by onPlay and onPause; the play button reads it to choose between pause and
     * play.
     */
    private boolean 			mPlaying 			= false;
    /**
     * When false, taps on the video never toggle the overlay.
     */
    private boolean 			mIsUiVisible		= true;
    private Activity 			mActivity 			= null;
    private PlayerControl		mControl 			= null;
    private FrameLayout  		mRoot 				= null; 					//립 전체 UI
    private FrameLayout  		mTopBar 			= null; 					// 탑 UI
    private LinearLayout  		mBottomBar 			= null; 					// 바텀 UI
    private ImageView 			mCloseButton 		= null;
    private ImageView 			mPlayButton 		= null;
    private SeekBar 			mTimeline 			= null;
    private TextView 			mTimeLabel 			= null;


    public VideoInterface(FrameLayout viewgroup) {
        // The cast requires the container's context to be an Activity.
        mActivity 		= (Activity)viewgroup.getContext();
        // Inflated with no parent; the layout params are supplied when the view is added at the
        // end of the constructor.
        mRoot 			= (FrameLayout)((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_interface, null);
        // Starts hidden; it appears through onUiVisibilityChanged or a tap on the video.
        mRoot.setVisibility(View.GONE);

        mTopBar 		= mRoot.findViewById(R.id.video_interface_top);
        mBottomBar 		= mRoot.findViewById(R.id.video_interface_bottom);
        mCloseButton 	= mRoot.findViewById(R.id.close_button);
        mPlayButton 	= mRoot.findViewById(R.id.play_button);
        mTimeline 		= mRoot.findViewById(R.id.time_bar);
        mTimeLabel 		= mRoot.findViewById(R.id.time_label);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while no player is connected are ignored.
                if (mControl != null) {
                    mControl.stop(2);
                }
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(mControl == null)
                {
                    return;
                }

                // The button does not set mPlaying itself; the state and icon change only when the
                // player reports back through onPlay or onPause.
                if(mPlaying)
                {
                    mControl.pause(false);
                }
                else
                {
                    mControl.play(false);
                }
            }
        });

        mTimeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            // The seek is sent only when the drag ends, so dragging does not issue a seek for
            // every step; progress is in milliseconds because the max comes from
            // onVideoLengthChanged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mControl != null) {
                    mControl.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Runs both for user drags and for the setProgress calls in onSeek, so the label
            // follows playback as well as dragging.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

                // For example, progress 3725000 ms becomes 3725 s, which shows "01:02:05".
                int totalSeconds = progress / 1000;
                int hours = totalSeconds / 3600;
                int minutes = (totalSeconds % 3600) / 60;
                int seconds = totalSeconds % 60;

                mTimeLabel.setText(String.format("%02d:%02d:%02d", hours,minutes,seconds));
            }
        });

        viewgroup.addView(mRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onConnected(PlayerControl control) {
        // Unlike the ad overlay, connecting does not change visibility here.
        mControl = control;
    }

    @Override
    public void onDisconnected() {
        mControl = null;
    }

    @Override
    public void onBufferingUpdate(int percent) {
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingEnd() {
    }

    @Override
    public void onVideoTapped() {

        // The root is disabled while a fade runs, so a tap during a fade is ignored instead of
        // starting a second animation.
        if(mRoot.isEnabled() == false) {
            return;
        }

        if(mIsUiVisible)
        {
            // A hidden overlay fades in; a visible one fades out.
            if(mRoot.getVisibility() == View.GONE) {
                show();
            }
            else {
                hide();
            }
        }
    }

    @Override
    public void onVideoLengthChanged(final int msec)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the seek bar may only be changed there.
                mTimeline.setMax(msec);
            }
        });
    }

    @Override
    public void onPlay() {

        // The flag is set on the calling thread at once, while the icon change is posted to the UI
        // thread.
        mPlaying = true;
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mPlayButton.setImageResource(R.drawable.pause);
            }
        });
    }

    @Override
    public void onPause() {

        mPlaying = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setImageResource(R.drawable.play);
            }
        });
    }

    @Override
    public void onStop() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides at once, without a fade.
                mRoot.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onSeek(final int msec) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setProgress also triggers onProgressChanged, which rewrites the time label.
                mTimeline.setProgress(msec);
            }
        });
    }

    @Override
    public void onUiVisibilityChanged(final boolean visible) {

        // Stored first so that onVideoTapped reads the new value even before the post runs.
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

    /**
     * Fades from opaque to transparent over UI_FADE_TIME with an accelerating curve. A view
     * animation only changes how the view is drawn, so the end handler must set GONE or the
     * overlay would reappear and stay clickable.
     */
    private void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlphaAnimation hide = new AlphaAnimation(1.0f, 0.0f);
                hide.setInterpolator(new AccelerateInterpolator());
                hide.setDuration(UI_FADE_TIME);
                hide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRoot.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Enabled again before hiding so that the next tap can fade the overlay
                        // back in.
                        mRoot.setEnabled(true);
                        mRoot.setVisibility(View.GONE);
                    }
                });

                mRoot.startAnimation(hide);
            }
        });
    }

    /**
     * Fades from transparent to opaque over UI_FADE_TIME with a decelerating curve, keeping the
     * root disabled until the fade ends.
     */
    private void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
                show.setInterpolator(new DecelerateInterpolator());
                show.setDuration(UI_FADE_TIME);
                show.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation animation) {
                        mRoot.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation animation)
                    {
                        mRoot.setEnabled(true);
                    }
                });

                // The view must be VISIBLE before the animation starts, otherwise nothing is drawn
                // while it fades in.
                mRoot.setVisibility(View.VISIBLE);
                mRoot.startAnimation(show);
            }
        });
    }

    @Override
    public void onUiLayoutChanged(final int element, final String filepath, final boolean visible) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Element ids not listed here are ignored.
                switch(element)
                {
                case Player.PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON:
                    {
                        // When openImage returns null, the current close image stays.
                        Bitmap bitmap = FileUtils.openImage(mActivity, filepath);
                        if(bitmap != null) {
                            mCloseButton.setImageBitmap(bitmap);
                        }

                        // INVISIBLE keeps the button's layout space, so the other controls do not
                        // shift.
                        mCloseButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
                        break;
                    }
                    // Play and pause share one view, so either id toggles it.
                    case Player.PLAYER_UI_COMPONENT_VIDEO_PLAY_BUTTON:
                    case Player.PLAYER_UI_COMPONENT_VIDEO_PAUSE_BUTTON:
                    {
                        mPlayButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
                        break;
                    }
                    // The label and the timeline are always shown or hidden together.
                    case Player.PLAYER_UI_COMPONENT_VIDEO_ELAPSED_TIME_LABEL:
                    case Player.PLAYER_UI_COMPONENT_VIDEO_TIMELINE:
                    {
                        mTimeLabel.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
                        mTimeline.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
                        break;
                    }
                    case Player.GALROVIK_UI_COMPONENT_VIDEO_TOP_GRADIENT:
                    {
                        // A gradient can only be removed here; visible=true leaves it as it is,
                        // and only onUiLayoutReset puts it back.
                        if(visible == false)
                        {
                            mTopBar.setBackgroundDrawable(null);
                        }
                        break;
                    }
                    case Player.GALROVIK_UI_COMPONENT_VIDEO_BOTTOM_GRADIENT:
                    {
                        if(visible == false)
                        {
                            mBottomBar.setBackgroundDrawable(null);
                        }
                        break;
                    }
                }

            }
        });
    }

    @Override
    public void onUiLayoutReset() {
        // Undoes every onUiLayoutChanged effect: the default close image, all four controls
        // visible, and both gradient backgrounds.
        mCloseButton.setImageResource(R.drawable.close);
        mCloseButton.setVisibility(View.VISIBLE);
        mPlayButton.setVisibility(View.VISIBLE);
        mTimeLabel.setVisibility(View.VISIBLE);
        mTimeline.setVisibility(View.VISIBLE);

        mTopBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.top_bar_gradiant));
        mBottomBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.bottom_bar_gradiant));
    }
}
