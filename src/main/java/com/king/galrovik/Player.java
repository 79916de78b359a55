/*
 * Drives video playback on Android for a native player instance held as a long handle. A
 * TextureView feeds the current VideoItem's surface, and a root FrameLayout stacks that video
 * under a decor layer; the root is shown inside a PlayerDialogFragment made on first play. onPlay,
 * onPause, onStop and restart act on the VideoItem, the connected PlayerInterface and every decor,
 * while play, pause and stop hand requests back to native code through the handle. mLock guards
 * mVideoItem between the calling thread and the UI thread, and view work is posted with
 * runOnUiThread. resize sizes the surface and the dialog window from the resize mode, the boundary
 * and the screen size.
 */
package com.king.galrovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.king.galrovik.fragments.PlayerDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

@Keep
public class Player implements PlayerControl {
    /**
     * Resize modes, chosen in the switch inside resize.
     */
    public static final int VIDEO_RESIZE_AUTO = 0;
    public static final int VIDEO_RESIZE_ASPECT_FIT = 1;
    public static final int VIDEO_RESIZE_ASPECT_FILL = 2;
    public static final int VIDEO_RESIZE_STRETCH = 3;
    /**
     * Indexes into mInterfaces, used by setUI and updatePlayerUi.
     */
    public static final int VIDEO_UI_VIDEO = 0;
    public static final int VIDEO_UI_ADS = 1;
    /**
     * Orientation modes, applied by setVisibility when the player is shown.
     */
    public static final int VIDEO_ORIENTATION_ANY = 0;
    public static final int VIDEO_ORIENTATION_PORTRAIT = 1;
    public static final int VIDEO_ORIENTATION_LANDSCAPE = 2;
    public static final int PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON = 0;
    public static final int PLAYER_UI_COMPONENT_VIDEO_PLAY_BUTTON = 1;
    public static final int PLAYER_UI_COMPONENT_VIDEO_PAUSE_BUTTON = 2;
    public static final int PLAYER_UI_COMPONENT_VIDEO_ELAPSED_TIME_LABEL = 3;
    public static final int PLAYER_UI_COMPONENT_VIDEO_TIMELINE = 4;
    public static final int GALROVIK_UI_COMPONENT_VIDEO_TOP_GRADIENT = 5;
    public static final int GALROVIK_UI_COMPONENT_VIDEO_BOTTOM_GRADIENT = 6;

    /**
     * Handle passed to every native method.
     */
    private final long mInstance;
    /**
     * Guards mVideoItem, which is set from callers' threads and read in UI-thread runnables and
     * surface callbacks.
     */
    private final Object mLock = new Object();
    private Activity mActivity;
    private VideoSurface mSurface;
    private FrameLayout mDecor;
    private FrameLayout mRoot;
    private VideoItem mVideoItem;
    /**
     * Changed and walked only inside UI-thread runnables, so it is not locked.
     */
    private ArrayList<DecorHolder> mDecors = new ArrayList<>();
    /**
     * Last raw reading from the orientation listener, -1 until the first event.
     */
    private int mCurrentOrientation = -1;
    private int mVideoResize = VIDEO_RESIZE_ASPECT_FIT;
    /**
     * -1 tells resize to use the screen size. setBoundry stores MATCH_PARENT here, which also
     * equals -1.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    private int mX = 0;
    private int mY = 0;
    private boolean mFullscreen = true;
    /**
     * Two slots indexed by VIDEO_UI_VIDEO and VIDEO_UI_ADS, filled by the constructor's UI-thread
     * runnable, so null until that runs.
     */
    private PlayerInterface[] mInterfaces = null;
    private PlayerInterface mUI = null;
    /**
     * Requested orientation saved when the player is shown with a forced orientation, restored
     * when it is hidden.
     */
    private int mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean mOrientationSaved;
    private int mOrientation = VIDEO_ORIENTATION_ANY;
    /**
     * Created by the first playInternal and dropped in onStop. While it is null, resize does
     * nothing.
     */
    private PlayerDialogFragment mPlayerDialogFragment = null;
    private OrientationEventListener mOrientationListener;

    /**
     * Requests go back to the native instance: play, pause and stop come from PlayerControl
     * callers, and the rest report foreground, portrait changes and back presses.
     */
    private native void internalPlay(final long instance,final  boolean creating);

    private native void internalPause(final long instance, final boolean creating);

    private native void internalStop(final long instance, final int escape);

    private native void onSetForeground(final long instance,final boolean foreground);

    private native void onOrientationChanged(final long instance,final boolean portrait);

    private native void onBackPressed(final long instance);

    /**
     * The orientation listener is made at once, but the views and interfaces are built in a
     * UI-thread runnable. runOnUiThread runs that runnable immediately only when already on the UI
     * thread, so otherwise mSurface, mRoot and mInterfaces stay null until it runs.
     */
    @Keep
    public Player(final long instance, Activity activity) {
        mInstance = instance;
        mInterfaces = new PlayerInterface[2];

        mActivity = activity;

        mOrientationListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_UI) {

            // Portrait state when the listener is created. Later events compare against it so that
            // only real flips are reported.
            private boolean mPortrait = isPortrait();

            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor repeats readings, and equal degrees are skipped to avoid needless
                // resizes.
                if (mCurrentOrientation != orientation) {

                    mCurrentOrientation = orientation;

                    resize(mPlayerDialogFragment);

                    // Portrait comes from the display's shape, not the degree reading, so tilting
                    // without a display rotation reports nothing.
                    boolean portrait = isPortrait();

                    if (portrait != mPortrait) {
                        Player.this.onOrientationChanged(instance, portrait);

                        mPortrait = portrait;
                    }
                }
            }

            private boolean isPortrait() {
                // A square display counts as landscape.
                return mActivity.getWindowManager().getDefaultDisplay().getHeight() > mActivity.getWindowManager().getDefaultDisplay().getWidth();
            }
        };

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mSurface = new VideoSurface(mActivity);
                mDecor = new FrameLayout(mActivity);
                mRoot = new FrameLayout(mActivity);

                // Without this, requestFocus fails while the device is in touch mode.
                mRoot.setFocusableInTouchMode(true);
                // The key listener below hears only keys sent to a focused root.
                mRoot.requestFocus();
                mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Capture clicks and tell the core that the user tapped the video
                        if (mUI != null) {
                            mUI.onVideoTapped();
                        }
                    }
                });

                mRoot.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Only the release of back is consumed. The press returns false and passes
                        // on.
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                            Player.this.onBackPressed(mInstance);
                            return true;
                        }

                        return false;
                    }
                });

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

                // Added first, so the decor layer added next draws above the video.
                mRoot.addView(mSurface, params);
                mSurface.setLayoutParams(params);

                mRoot.addView(mDecor, params);
                mDecor.setLayoutParams(params);

                // Create the interfaces
                mInterfaces[VIDEO_UI_VIDEO] = new VideoInterface(mRoot);
                // The slot order must match VIDEO_UI_VIDEO and VIDEO_UI_ADS, because setUI and
                // updatePlayerUi index by them.
                mInterfaces[VIDEO_UI_ADS] = new VideoAdInterface(mRoot);
            }
        });
    }

    /**
     * Runs on the UI thread, from onPlay and restart. Nothing happens without a video item. The
     * dialog fragment is made only once and kept until onStop clears it.
     */
    private void playInternal()
    {
        synchronized(mLock) {
            if (mVideoItem != null) {

                // this is the first time the user wants to play a video item.
                if(mPlayerDialogFragment == null)
                {
                    mPlayerDialogFragment = PlayerDialogFragment.newInstance(this, mActivity, mRoot);
                    mPlayerDialogFragment.addDialogFragment(mActivity);
                }

                // Undoes the black cover set by setVideoItem(null), so the video under the decor
                // layer shows.
                mDecor.setBackgroundColor(Color.TRANSPARENT);
                mVideoItem.play();

                if(mUI != null) {
                    mUI.onPlay();
                }

                Iterator<DecorHolder> it = mDecors.iterator();
                while(it.hasNext()) {
                    DecorHolder decor = it.next();
                    decor.play();
                }
            }
        }
    }

    @Keep
    public long getNativeInstance() {
        return mInstance;
    }

    @Keep
    public void updateActivity(final Activity activity) {
        // Later runOnUiThread calls and getScreenSize use this activity. The views and listener
        // built in the constructor keep the one they were made with.
        mActivity = activity;
    }

    /**
     * Does nothing unless an item is set, an interface is connected and the item is playing. The
     * item then pushes its state to the connected interface.
     */
    @Keep
    public void update() {
        synchronized(mLock) {
            if ((mVideoItem != null) && (mUI != null)) {
                if (mVideoItem.isPlaying()) {

                    if (mPlayerDialogFragment != null) {
                        mPlayerDialogFragment.update();
                    }

                    mVideoItem.update(mUI);
                }
            }
        }
    }

    @Keep
    public void setVisibility(final boolean visible) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // set visibility
                if(visible)
                {
                    // The current request is saved before forcing an orientation, so hiding can
                    // put it back. A second call with true keeps the value saved first.
                    if(mOrientation != VIDEO_ORIENTATION_ANY)
                    {
                        if(!mOrientationSaved)
                        {
                            mPreviousOrientation = mActivity.getRequestedOrientation();
                            mOrientationSaved = true;
                        }

                        if(mOrientation == VIDEO_ORIENTATION_LANDSCAPE)
                        {
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        else if(mOrientation == VIDEO_ORIENTATION_PORTRAIT)
                        {
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }

                    // Orientation events are heard only while the player is visible.
                    mOrientationListener.enable();
                }
                else
                {
                    mOrientationListener.disable();
                    // Cleared so the next show saves the orientation requested at that moment.
                    mOrientationSaved = false;

                    if(mOrientation != VIDEO_ORIENTATION_ANY)
                    {
                        // Restored only when an orientation was forced. With VIDEO_ORIENTATION_ANY
                        // the request was never changed.
                        mActivity.setRequestedOrientation(mPreviousOrientation);
                    }

                    if(mUI != null) {
                        mUI.onUiLayoutReset();
                    }
                }
            }
        });
    }

    @Keep
    public void setForeground(final boolean foreground) {
        onSetForeground(mInstance, foreground);
    }

    /**
     * 0 picks the video interface and 1 the ads interface. Values of 2 or more are ignored.
     */
    @Keep
    public void setUI(int videoUi) {
        if (videoUi < mInterfaces.length) {
            setInterface(mInterfaces[videoUi]);
        }
    }

    /**
     * Takes effect at the next setVisibility(true). The orientation already requested is left as
     * it is.
     */
    @Keep
    public void setOrientation(int orientation)
    {
        mOrientation = orientation;
    }

    /**
     * The old interface is disconnected before the new one connects and receives this object as
     * its PlayerControl. Passing null only disconnects. Passing the current interface disconnects
     * and then reconnects it.
     */
    public void setInterface(PlayerInterface ui) {
        if (mUI != null) {
            mUI.onDisconnected();
        }

        mUI = ui;
        if (mUI != null) {
            mUI.onConnected(this);
        }
    }

    public void setVideoItem(final VideoItem videoItem) {
        synchronized(mLock) {
            if (mVideoItem != null) {
                // Detach the old item from the shared surface before the new item can claim it.
                mVideoItem.setSurface(null);
            }

            mVideoItem = videoItem;

            if (mVideoItem != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later setVideoItem replaced this item before this ran; its own task
                        // takes over.
                        if (mVideoItem != videoItem) {
                            return;
                        }

                        // The texture is null until the TextureView is attached. In that case
                        // onSurfaceTextureAvailable attaches the item later.
                        if (mSurface.getSurfaceTexture() != null)
                        {
                            mVideoItem.setSurface(new Surface(mSurface.getSurfaceTexture()));
                        }

                        if(mUI != null) {
                            // Reset the interface to the start and the new length.
                            mUI.onSeek(0);
                            mUI.onVideoLengthChanged(mVideoItem.getDuration());
                        }

                        // Does nothing until playInternal has created the dialog.
                        resize(mPlayerDialogFragment);
                    }
                });
            }
            else
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mUI != null) {
                            mUI.onVideoLengthChanged(0);
                        }

                        // The opaque decor layer sits above the surface and hides its last frame
                        // until playInternal clears it.
                        mDecor.setBackgroundColor(Color.BLACK);
                    }
                });
            }
        }
    }

    /**
     * A null decor removes every holder's view and empties the list. Any other value is appended,
     * so adding the same MediaItem twice gives two holders.
     */
    @Keep
    public void setDecor(final MediaItem decor, final int time) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (decor == null) {
                    Iterator<DecorHolder> it = mDecors.iterator();

                    while(it.hasNext()) {
                        DecorHolder holder = it.next();

                        holder.remove();
                    }

                    // empty all
                    mDecors.clear();
                } else {
                    // add a decor media
                    mDecors.add(new DecorHolder(mDecor, decor));
                }
            }
        });
    }

    /**
     * Notifies both interfaces, not only the connected one.
     */
    public void setUiVisibility(final boolean visible)
    {
        for(PlayerInterface ui : mInterfaces)
        {
            ui.onUiVisibilityChanged(visible);
        }
    }

    @Keep
    public void onPlay() {
        // playInternal touches views and the dialog fragment, so it runs on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               playInternal();
            }
        });
    }

    @Keep
    public void onPause()
    {
        // The item pauses at once on the calling thread. The interface and decors are told later
        // on the UI thread. The runnable checks mVideoItem again when it runs, so an item cleared
        // in between leaves the interface untold.
        synchronized(mLock) {

            if (mVideoItem != null) {
                mVideoItem.pause();
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoItem != null) {
                        if (mUI != null) {
                            mUI.onPause();
                        }
                    }

                    Iterator<DecorHolder> it = mDecors.iterator();

                    while(it.hasNext()) {
                        DecorHolder decor = it.next();

                        decor.pause();
                    }
                }
            });
        }
    }

    @Keep
    public void onStop(final int reason) {
        // The item stops right away, and the interface, decors and dialog are handled on the UI
        // thread.
        synchronized(mLock)
        {
            if(mVideoItem != null) {
                mVideoItem.stop(reason);
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoItem != null) {
                        if (mUI != null) {
                            mUI.onStop();
                        }
                    }

                    Iterator<DecorHolder> it = mDecors.iterator();

                    while(it.hasNext()) {
                        DecorHolder decor = it.next();

                        decor.stop(reason);
                    }

                    if(mPlayerDialogFragment != null) {
                        try {
                            // dismiss throws IllegalStateException when the fragment's state does
                            // not allow it, for example after the activity saved its state.
                            mPlayerDialogFragment.dismiss();
                        }
                        catch(IllegalStateException ise)
                        {
                            // the dialog could not be dismissed in its current state
                        }

                        // Cleared even when dismiss failed, so the next playInternal creates a
                        // fresh dialog.
                        mPlayerDialogFragment = null;
                    }
                }
            });
        }
    }

    @Keep
    public void restart()
    {
        // Play first, then seek, both in one UI-thread step. seekTo takes mLock itself.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playInternal();

                seekTo(0);
            }
        });
    }

    /**
     * The PlayerControl methods an interface receives in onConnected. Play, pause and stop go to
     * native code rather than to the item.
     */
    @Keep
    @Override
    public void play(boolean creating)
    {
        internalPlay(mInstance, creating);
    }

    @Keep
    @Override
    public void pause(boolean creating)
    {
        internalPause(mInstance, creating);
    }

    @Keep
    @Override
    public void stop(int reason)
    {
        internalStop(mInstance, reason);
    }

    @Keep
    @Override
    public void seekTo(int time)
    {
        // Passes the time straight to the item. Without an item it does nothing.
        synchronized(mLock) {
            if(mVideoItem != null) {
                mVideoItem.seekTo(time);
            }
        }
    }

    @Keep
    @Override
    public void click(int clickType)
    {
        synchronized(mLock) {
            if(mVideoItem != null) {
                mVideoItem.click(clickType);
            }
        }
    }

    /**
     * 0 when no item is set.
     */
    @Keep
    public int getCurrentPosition() {
        synchronized(mLock) {
            if (mVideoItem != null) {
                return mVideoItem.getCurrentPosition();
            }

            return 0;
        }
    }

    @Keep
    public int getDuration() {
        synchronized(mLock) {
            if (mVideoItem != null) {
                return mVideoItem.getDuration();
            }

            return 0;
        }
    }

    /**
     * Fullscreen ignores x, y, width and height. MATCH_PARENT is -1, which resize reads as "use
     * the screen size". For example, setBoundry(false, 10, 20, 640, 360) makes a 640x360 area and
     * places the window at (10, 20).
     */
    @Keep
    public void setBoundry(final boolean fullscreen,final int x,final int y,final int width,final int height)
    {
        mFullscreen = fullscreen;

        if(mFullscreen)
        {
            mX = 0;
            mY = 0;
            mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            mHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else
        {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
        }

        resize(mPlayerDialogFragment);
    }

    @Keep
    public void setBackgroundColor(final int red, final int green, final int blue, final int alpha)
    {
        // Color.argb takes alpha first, so the arguments are reordered. Each is expected in 0 to
        // 255.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRoot.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        });
    }

    @Keep
    public void setResizeMode(final int resize)
    {
        // An unchanged mode skips the resize.
        if (mVideoResize != resize) {
            mVideoResize = resize;

            resize(mPlayerDialogFragment);
        }
    }

    @Keep
    public boolean isFullscreen()
    {
        return mFullscreen;
    }

    /**
     * The display size may leave out system bars, and the visible frame can reach further along
     * the long axis. The larger value wins. For example, a portrait size of 1080x2220 with
     * rect.bottom 2340 gives a height of 2340.
     */
    private Point getScreenSize()
    {
        Point size = new Point();

        mActivity.getWindowManager().getDefaultDisplay().getSize(size);
        
        // Get the decor view of the window
        View decorView = mActivity.getWindow().getDecorView();
        
        // Get its rect
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        
        // Check if the decor rect contains more values
        if (size.x < size.y)
        {
            if(rect.bottom > size.y)
            {
                size.y = rect.bottom;
            }
        }
        else 
        {
            if(rect.right > size.x)
            {
                size.x = rect.right;
            }
        }

        return size;
    }

    /**
     * Reads the video size under mLock and returns unless an item, a fragment and its dialog all
     * exist. The sizing runs on the UI thread and checks the dialog and window again, since either
     * may be gone by then.
     */
    public void resize(final PlayerDialogFragment player) {
        int videoHeight = 0;
        int videoWidth = 0;

        synchronized(mLock) {
            if (mVideoItem != null) {
                if (player != null) {
                    if (player.getDialog() != null) {
                        videoWidth = mVideoItem.getWidth();
                        videoHeight = mVideoItem.getHeight();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        final int w = videoWidth;
        final int h = videoHeight;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = getScreenSize();

                int W = size.x, H = size.y;

                // A width or height of -1, set by fullscreen or never set, keeps the screen value.
                if (mWidth != -1) {
                    W = mWidth;
                }

                if (mHeight != -1) {
                    H = mHeight;
                }

                Dialog d = player.getDialog();

                if(d == null)
                {
                    return;
                }

                Window window = d.getWindow();

                if(window == null)
                {
                    return;
                }

                WindowManager.LayoutParams winAttr = window.getAttributes();

                ViewGroup.LayoutParams params = mSurface.getLayoutParams();

                // An unknown mode leaves the surface params as they were, but the window is still
                // updated.
                switch(mVideoResize)
                {
                    case VIDEO_RESIZE_AUTO:
                    {
                        // Like aspect fit, but never larger than the video itself. For example, a
                        // 640x360 video on a 1920x1080 area has equal ratios (1.78), so the height
                        // is min(1080, 360) = 360 and the width is 640.
                        float ratio = w / (float) h;
                        float surfaceRatio = W / (float) H;

                        if (ratio > surfaceRatio) {
                            //surface wider then video
                            params.width = Math.min(W, w);
                            params.height = (int) (params.width / ratio);
                        } else {
                            params.height = Math.min(H, h);
                            params.width = (int) (params.height * ratio);
                        }

                        break;
                    }
                    case VIDEO_RESIZE_ASPECT_FIT:
                    {
                        // Fits inside the area. For example, a 1920x800 video (2.4) on a 1080x1920
                        // area (0.5625) has the wider ratio, so the width is 1080 and the height
                        // is 450.
                        float ratio = w / (float) h;
                        float surfaceRatio = W / (float) H;

                        if (ratio > surfaceRatio) {
                            //surface wider then video
                            params.width = W;
                            params.height = (int) (params.width / ratio);
                        } else {
                            params.height = H;
                            params.width = (int) (params.height * ratio);
                        }

                        break;
                    }
                    case VIDEO_RESIZE_STRETCH:
                    {
                        // Fills the area and ignores the video's ratio.
                        params.width = W;
                        params.height = H;

                        break;
                    }
                    case VIDEO_RESIZE_ASPECT_FILL:
                    {
                        // Covers the area. The same 1920x800 video on 1080x1920 gets a height of
                        // 1920 and a width of 4608. The CENTER gravity on these params places the
                        // excess equally outside the root.
                        float ratio = w / (float) h;
                        float surfaceRatio = W / (float) H;

                        if (ratio > surfaceRatio) {
                            //surface is wider then video
                            params.height = H;
                            params.width = (int) (params.height * ratio);
                        } else {
                            params.width = W;
                            params.height = (int) (params.width / ratio);
                        }

                        break;
                    }
                }

                // -1 here is MATCH_PARENT, so a fullscreen window fills its parent. Otherwise the
                // window takes the boundary's size at x and y from the top-left.
                winAttr.width = mWidth;
                winAttr.height = mHeight;
                winAttr.x = mX;
                winAttr.y = mY;
                winAttr.gravity = Gravity.TOP | Gravity.LEFT;

                mSurface.setLayoutParams(params);
                // The parent must lay out again for the new surface size to apply.
                mSurface.getParent().requestLayout();
                window.setAttributes(winAttr);
            }
        });
    }

    @Keep
    public void updatePlayerUi(int id, int playerUi, String filepath, boolean visible) {
        // Any other playerUi value is ignored.
        if (playerUi == VIDEO_UI_VIDEO) {
            mInterfaces[VIDEO_UI_VIDEO].onUiLayoutChanged(id, filepath, visible);
        } else if (playerUi == VIDEO_UI_ADS) {
            mInterfaces[VIDEO_UI_ADS].onUiLayoutChanged(id, filepath, visible);
        }
    }

    /**
     * Listens to its own texture: it attaches the current item when the texture appears and
     * detaches it when the texture goes.
     */
    private class VideoSurface extends TextureView implements TextureView.SurfaceTextureListener {
        public VideoSurface(Context context) {
            super(context);

            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            synchronized(mLock)
            {
                if (mVideoItem != null) {
                    // A new Surface wraps each new texture.
                    mVideoItem.setSurface(new Surface(surface));
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            synchronized(mLock)
            {
                if (mVideoItem != null) {
                    mVideoItem.setSurface(null);
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }
}
