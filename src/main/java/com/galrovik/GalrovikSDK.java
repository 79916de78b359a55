package com.galrovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GalrovikSDK
{
  private static final String TAG = "GalrovikSDK";

  // Requested video orientation
  private static final int ORIENTATION_AUTOMATIC  = 0;
  /**
   * Portrait and landscape double as the value sent with the started and resumed video events,
   * chosen by isPortrait; a request keeps AUTOMATIC unless internalSetOrientation changes it.
   */
  private static final int ORIENTATION_PORTRAIT   = 1;
  private static final int ORIENTATION_LANDSCAPE  = 2;

  // Result codes
  public static final int GALROVIK_RESULT_OK               =  0;
  /**
   * Non-negative codes are outcomes and negative codes are failures; INTERNAL_ERROR is also what
   * the request classes store in mErrorReported when loading or playback fails.
   */
  public static final int GALROVIK_RESULT_NO_EVENT         =  1;
  public static final int GALROVIK_RESULT_NOT_READY        =  2;
  public static final int GALROVIK_RESULT_NOT_INITIALIZED  = -1;
  public static final int GALROVIK_RESULT_INTERNAL_ERROR   = -2;
  public static final int GALROVIK_RESULT_INVALID_PARAM    = -3;
  public static final int GALROVIK_RESULT_ALREADY_INITIALIZED = -4;

  // Scaling modes
  public static final int GALROVIK_SCALING_FULL      = 0;
  /**
   * As updateView applies them: FULL fits the whole image inside the target area, FILL covers the
   * area and lets one side overflow, STRETCH takes the area's exact size; any value other than
   * FILL or STRETCH behaves as FULL.
   */
  public static final int GALROVIK_SCALING_FILL      = 1;
  public static final int GALROVIK_SCALING_STRETCH   = 2;

  // Placement flags
  public static final int GALROVIK_PLACEMENT_H_CENTER  =   1;
  /**
   * Per axis, BOTTOM wins over TOP and LEFT wins over RIGHT; setting neither edge flag on an axis
   * centers it, so placement 3 (CENTER) and placement 0 lay out the same way.
   */
  public static final int GALROVIK_PLACEMENT_V_CENTER  =   2;
  public static final int GALROVIK_PLACEMENT_CENTER    =   3;     // H_CENTER | V_CENTER
  public static final int GALROVIK_PLACEMENT_BOTTOM    =   4;
  public static final int GALROVIK_PLACEMENT_TOP       =   8;
  public static final int GALROVIK_PLACEMENT_LEFT      =  16;
  public static final int GALROVIK_PLACEMENT_RIGHT     =  32;

  // Image levels
  public static final int GALROVIK_LEVEL_BEHIND        = 0;
  /**
   * BEHIND draws into sAdView in the background dialog; any other level value draws into sAdView2
   * in the foreground dialog.
   */
  public static final int GALROVIK_LEVEL_INFRONT       = 1;

  // Request status values
  public static final int GALROVIK_STATUS_PENDING        = 0;
  /**
   * A request starts PENDING, becomes READY_TO_PLAY once its bitmap decodes or its video is
   * prepared and buffered, PLAYING when internalPlayVideo starts it and FINISHED on completion or
   * stop; FAILED_TO_LOAD marks errors and is also what the status queries return for unknown
   * handles.
   */
  public static final int GALROVIK_STATUS_FAILED_TO_LOAD = 1;
  public static final int GALROVIK_STATUS_READY_TO_PLAY  = 2;
  public static final int GALROVIK_STATUS_PLAYING        = 3;
  public static final int GALROVIK_STATUS_FINISHED       = 4;

  // Ad events
  public static final int GALROVIK_EVENT_AD_RECEIVED         = 0;
  public static final int GALROVIK_EVENT_AD_REQUEST_FAILED   = -1;
  public static final int GALROVIK_EVENT_AD_STARTED_PLAYING  = 1;
  public static final int GALROVIK_EVENT_AD_FINISHED_PLAYING = 2;
  public static final int GALROVIK_EVENT_AD_SKIPPED          = 3;

  // Ad components and their visibility flags
  private static final int AD_COMPONENT_VIDEO = 0;
  /**
   * Each component number is both an index into sLayouts and a bit position in the visibility
   * words, so the flag is 1 shifted by the number: EXIT_BUTTON 2 gives 4, LINK_BUTTON 3 gives 8
   * and AD_DURATION 4 gives 16.
   */
  private static final int AD_COMPONENT_VIDEO_FLAG = 1 << AD_COMPONENT_VIDEO;
  private static final int AD_COMPONENT_LINEAR = 1;
  private static final int AD_COMPONENT_LINEAR_FLAG = 1 << AD_COMPONENT_LINEAR;
  private static final int AD_COMPONENT_EXIT_BUTTON = 2;
  private static final int AD_COMPONENT_EXIT_BUTTON_FLAG = 1 << AD_COMPONENT_EXIT_BUTTON;
  private static final int AD_COMPONENT_LINK_BUTTON = 3;
  private static final int AD_COMPONENT_LINK_BUTTON_FLAG = 1 << AD_COMPONENT_LINK_BUTTON;
  private static final int AD_COMPONENT_AD_DURATION = 4;
  private static final int AD_COMPONENT_AD_DURATION_FLAG = 1 << AD_COMPONENT_AD_DURATION;
  private static final int AD_COMPONENT_END_CARD = 5;
  private static final int AD_COMPONENT_END_CARD_FLAG = 1 << AD_COMPONENT_END_CARD;
  private static final int AD_COMPONENT_BANNER = 6;
  private static final int AD_COMPONENT_BANNER_FLAG = 1 << AD_COMPONENT_BANNER;
  /**
   * Sizes sLayouts and bounds the component accepted by setComponentLayout, so a new component
   * must sit below this count.
   */
  private static final int AD_COMPONENT_COUNT = 7;

  // Query types for internalQueryInt
  private static final int GALROVIK_QUERY_MEDIA_WIDTH  = 0;
  /**
   * internalQueryInt returns the queried width or height shifted into the upper 32 bits of a long.
   */
  private static final int GALROVIK_QUERY_MEDIA_HEIGHT = 1;

  // Play flags
  private static final int GALROVIK_PLAY_USE_OS_CONTROLS = 1;

  // Image events
  public static final int GALROVIK_EVENT_IMAGE_RECEIVED = 0;
  /**
   * Posted through post_image_event: RECEIVED after a successful decode, FAILED on a download or
   * decode failure, SHOWN from internalShowImage's UI step and HIDDEN from internalHideImage.
   */
  public static final int GALROVIK_EVENT_IMAGE_FAILED   = -1;
  public static final int GALROVIK_EVENT_IMAGE_SHOWN    = 1;
  public static final int GALROVIK_EVENT_IMAGE_HIDDEN   = 2;

  // Video events
  public static final int GALROVIK_EVENT_VIDEO_RECEIVED = 0;
  /**
   * The third argument of post_video_event carries an orientation value for STARTED and RESUMED, a
   * time in milliseconds for FINISHED (the duration) and SKIPPED (the stop position), and 0 for
   * RECEIVED, FAILED and PAUSED.
   */
  public static final int GALROVIK_EVENT_VIDEO_FAILED   = -1;
  public static final int GALROVIK_EVENT_VIDEO_STARTED_PLAYING  = 1;
  public static final int GALROVIK_EVENT_VIDEO_FINISHED_PLAYING = 2;
  public static final int GALROVIK_EVENT_VIDEO_SKIPPED  = 3;
  public static final int GALROVIK_EVENT_VIDEO_VOLUME_CHANGED = 4;
  public static final int GALROVIK_EVENT_VIDEO_ORIENTATION_CHANGED = 5;
  public static final int GALROVIK_EVENT_VIDEO_PAUSED = 6;
  public static final int GALROVIK_EVENT_VIDEO_RESUMED = 7;

  // Media player control for the current video
  protected static InternalMediaPlayerControl sMediaPlayerControl = new InternalMediaPlayerControl();

  // Configuration variables
  private static ComponentLayout[] sLayouts = new ComponentLayout[AD_COMPONENT_COUNT];


  /**
   * Gates most logging here; internalConfigure sets it and internalTerminate puts it back to true.
   */
  public static boolean sLogging = true;
  public static boolean sShowDebugToast = true;
  /**
   * Starts false and only internalOnResume sets it, so a resume must have happened before
   * internalPlayVideo accepts a video; pause, stop and terminate clear it again.
   */
  private static boolean sIsRunning = false;

  /**
   * Read only when internalSetupAdView creates the link button, so setLinkText affects the next
   * button created, not one already shown.
   */
  private static String sLinkButtonText = "Learn more...";
  /**
   * Starts at -1 so every bit is set and every component is allowed until internalShowAdComponents
   * clears some; a component is visible only when its bit is set in both visibility words and its
   * layout does not ignore it.
   */
  private static int sAdComponentGlobalVisibilityFlags = -1;
  /**
   * Starts at 0, so exit, link and time stay hidden until internalShowExitButton, internalShowLink
   * or internalShowAdTime set their bits.
   */
  private static int sAdComponentCurrentVisibilityFlags = 0;

  /**
   * Copied from the playing request and used to pick a black or transparent background for the
   * video and background dialogs.
   */
  private static boolean sVideoFullscreen = true;
  private static boolean sAdVideoFullscreen = true;

  // Internal state variables
  private static int sRequestCounter = 1;
  /**
   * Last angle reported by the orientation listener; -1 makes the first reported angle count as a
   * change.
   */
  private static int sOrientation = -1;
  /**
   * Cached aspects compared by updateVideoSize to decide whether to resize; 0 forces the first
   * resize, and sScreenAspect and sWindowAspect are shared by the content and ad video blocks.
   */
  private static float sVideoAspect = 0.0f;
  private static float sAdVideoAspect = 0.0f;
  private static float sScreenAspect = 0.0f;
  private static float sWindowAspect = 0.0f;
  /**
   * Last screen size reported to on_screen_changed; zero makes the first updateVideoSize call
   * report the size.
   */
  private static int sScreenWidth = 0;
  private static int sScreenHeight = 0;

  // Internal media player and view related variables
  private static VideoView sVideoView;
  private static VideoView sAdVideoView;
  /**
   * Image view of the background dialog; sAdView2 is the image view of the foreground dialog.
   */
  private static MediaBackgroundView sAdView;
  private static MediaBackgroundView sAdView2;
  /**
   * Fills the media control dialog and forwards taps to on_tap_ad.
   */
  private static MediaBackgroundView sTouchView;
  /**
   * internalPlayVideo shows these dialogs in the order background, content video, ad video,
   * foreground, media control; each later one is stacked above the earlier ones.
   */
  private static Dialog sAdVideoDialog;
  private static Dialog sAdBackgroundDialog;
  private static Dialog sVideoDialog;
  private static Dialog sAdForegroundDialog;
  private static Dialog sMediaControlDialog;
  private static Button sExitButton;
  private static Button sLinkButton;
  private static TextView sAdTimeText;
  /**
   * Player of the playing content video, also driven by sMediaPlayerControl, pause and resume;
   * InternalVideoRequest.release clears it when it releases this player.
   */
  private static MediaPlayer sMediaPlayer;
  /**
   * Player of the playing linear ad video, cleared the same way by InternalVideoRequest.release.
   */
  private static MediaPlayer sAdMediaPlayer;
  /**
   * Replaced by each internalConfigure and disabled by pause, stop and terminate.
   */
  private static OrientationEventListener sOrientationListener;

  // Video window rectangles
  private static int sVideoX;
  /**
   * The width and height parts of these rectangles bound the aspect fit in updateVideoSize; they
   * are copied from a request by internalPlayVideo and internalUpdateVideoWindow.
   */
  private static int sVideoY;
  private static int sVideoW;
  private static int sVideoH;
  private static int sAdVideoX;
  private static int sAdVideoY;
  private static int sAdVideoW;
  private static int sAdVideoH;

  // Internal activity related variables
  private static Activity sContext;

  // Internal request maps
  private static HashMap<Integer, InternalVideoRequest> sVideoRequests;
  /**
   * Both maps are keyed by handle; a video is stored only after its execute succeeds, and an image
   * only after execute, which always reports success.
   */
  private static HashMap<Integer, InternalImageRequest> sImageRequests;


  /**
   * Per-component settings written by setComponentLayout; placement decides the gravity of the
   * exit, link and time views and the video rectangle, width and height set the video size,
   * fullscreen is copied into video requests and ignoreComponent forces a component hidden.
   */
  private static class ComponentLayout
  {
    public int component;
    public boolean defaultValue;
    /**
     * When true, refreshAdComponents keeps the component invisible whatever the visibility flags
     * say.
     */
    public boolean ignoreComponent;
    public boolean fullscreen;
    public int x;
    public int y;
    public int placement;
    public int scaling;
    /**
     * Width and height of zero stand for the full screen size in internalRequestVideo.
     */
    public int width;
    public int height;
  }

  /**
   * Adapter that gives a MediaController access to whichever player is in sMediaPlayer at the time
   * of each call, so it follows player swaps; with no player it does nothing and reports 0 or
   * false.
   */
  private static class InternalMediaPlayerControl
    implements MediaController.MediaPlayerControl
  {
    @Override
    public void start()
    {
      if (sMediaPlayer != null) {
        sMediaPlayer.start();
      }
    }

    @Override
    public void pause()
    {
      if (sMediaPlayer != null) {
        sMediaPlayer.pause();
      }
    }

    @Override
    public int getDuration()
    {
      return (sMediaPlayer != null) ? sMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition()
    {
      return (sMediaPlayer != null) ? sMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos)
    {
      if (sMediaPlayer != null) {
        sMediaPlayer.seekTo(pos);
      }
    }

    @Override
    public boolean isPlaying()
    {
      return (sMediaPlayer != null) ? sMediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage()
    {
      // No buffering level is tracked, so 0 is reported while pausing and seeking in both
      // directions are always allowed.
      return 0;
    }

    @Override
    public boolean canPause()
    {
      return true;
    }

    @Override
    public boolean canSeekBackward()
    {
      return true;
    }

    @Override
    public boolean canSeekForward()
    {
      return true;
    }

    @Override
    public int getAudioSessionId()
    {
      return (sMediaPlayer != null) ? sMediaPlayer.getAudioSessionId() : 0;
    }
  }

  /**
   * Implemented in native code; init, term and the on_app_* methods carry the host application's
   * lifecycle into the native layer.
   */
  public static native boolean init(Activity context, int app_controls, boolean use_ssl, boolean mock_ads);
  public static native void term();

  public static native void on_app_start();
  public static native void on_app_stop();
  public static native void on_app_pause();
  public static native void on_app_resume();
  public static native void on_app_activity_result(int which, int result_code, Intent data);

  /** Informs the native code of a screen size change. */
  public static native void on_screen_changed(int width, int height);

  /** Do not modify function signature, may have native code dependencies. */
  public static native int request_ad(String uri);
  public static native boolean play_ad(int handle);
  public static native int get_ad_status(int handle);
  /**
   * Called from the touch view, the link button, the exit button and the back key listener that
   * internalPlayVideo installs.
   */
  public static native void on_tap_ad();
  public static native void on_tap_link();
  public static native void on_exit_or_skip();

  /** Do not modify function signature, may have native code dependencies. */
  private static native boolean parse_vast(int request_handle, byte[] data);
  /**
   * Receive the outcome of an InternalDownloadRequest keyed by its handle; a false return is only
   * logged.
   */
  private static native boolean on_download_complete(int request_handle, byte[] data);
  private static native boolean on_download_failed(int request_handle, String error);

  /** Do not modify function signature, may have native code dependencies. */
  private static native boolean post_ad_event(final int event_handle, final int event);
  /**
   * The call sites here post after leaving their synchronized(sContext) blocks.
   */
  private static native boolean post_image_event(final int event_handle, final int event);
  private static native boolean post_video_event(final int event_handle, final int event, final int value);


  /**
   * Overwrites every setting of an existing layout except its component number; it relies on
   * internalConfigure having created the entries, and a later internalConfigure replaces them with
   * defaults, so layouts must be set after configuring.
   */
  public static void setComponentLayout(
    // Control flags
    int component,
    boolean default_value,
    boolean ignore_component,
    boolean fullscreen,
    // Parameters
    int placement,
    int scaling,
    int x,
    int y,
    int w,
    int h
    )
  {
    // An out-of-range component is ignored without any result or log.
    if (component >= 0 && component < AD_COMPONENT_COUNT) {
      sLayouts[component].defaultValue = default_value;
      sLayouts[component].ignoreComponent = ignore_component;
      sLayouts[component].fullscreen = fullscreen;
      sLayouts[component].placement = placement;
      sLayouts[component].scaling = scaling;
      sLayouts[component].x = x;
      sLayouts[component].y = y;
      sLayouts[component].width = w;
      sLayouts[component].height = h;
    }
  }

  /**
   * Resets in this order: debug flags, activity, layouts, request maps, orientation listener, then
   * reports the screen size; it always returns true, and a second call drops the earlier layouts
   * and map entries.
   */
  protected static boolean internalConfigure(Activity activity, boolean debugLog, boolean debugToast)
  {
    sShowDebugToast = debugToast;
    sLogging = debugLog;

    if (sLogging) {
      Log.i(TAG, "internalConfigure");
    }

    // Only a warning; the new activity replaces the old one in the next step.
    if (sContext != null) {
      Log.w(TAG, "internalConfigure - new context?!");
    }

    sContext = activity;

    // Fresh layouts hold all zeros and false: placement 0 centers, width and height 0 mean the
    // full screen and nothing is ignored.
    for (int i = 0; i < AD_COMPONENT_COUNT; ++i) {
      sLayouts[i] = new ComponentLayout();
      sLayouts[i].component = i;
    }

    // Initialize media maps

    sVideoRequests = new HashMap<Integer, InternalVideoRequest>();
    sImageRequests = new HashMap<Integer, InternalImageRequest>();

    // Initialize orientation listener; the one of an earlier configuration stops listening

    if (sOrientationListener != null) {
      // Stops the listener of an earlier configuration before its reference is dropped.
      sOrientationListener.disable();
    }
    // Resets the stored angle so the first report of the new listener triggers a layout update.
    sOrientation = -1;
    // Every distinct angle schedules updateAdLayout(false), which resizes the image views only if
    // the screen size changed, so small rotations cost a posted runnable but no layout.
    sOrientationListener = new OrientationEventListener(sContext, SensorManager.SENSOR_DELAY_UI) {
      @Override
      public void onOrientationChanged(int orientation) {
        if (sOrientation != orientation) {
          updateAdLayout(false);
          sOrientation = orientation;
        }
      }
    };
    // Enabled at once; internalOnResume enables it again after a pause.
    sOrientationListener.enable();

    // sScreenWidth and sScreenHeight are not set here, so the first updateVideoSize reports the
    // same size again.
    on_screen_changed(
      sContext.getWindowManager().getDefaultDisplay().getWidth(),
      sContext.getWindowManager().getDefaultDisplay().getHeight()
      );

    return true;
  }

  /**
   * Posted to the UI thread because image and video failures call this from their callbacks; it
   * needs sContext set whenever toasts are enabled.
   */
  public static void showDebugToast(final String toastString)
  {
    if (sShowDebugToast) {
      sContext.runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(sContext, toastString, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Strictly taller than wide counts as portrait, so 1080x1920 is portrait and a square display
   * counts as landscape.
   */
  public static boolean isPortrait()
  {
    return sContext.getWindowManager().getDefaultDisplay().getHeight() > sContext.getWindowManager().getDefaultDisplay().getWidth();
  }

  private static String getPackageName()
  {
    return sContext.getPackageName();
  }

  /**
   * Sizes and positions a MediaBackgroundView from its image size and its own scaling, placement
   * and size fields; it runs only on the UI thread through updateAdLayout.
   */
  private static void updateView(MediaBackgroundView view)
  {
    int imageW = view.getImageWidth();
    int imageH = view.getImageHeight();

    // Does nothing while the view has no image size or carries handle 0, which is what
    // internalSetupAdView passes for an empty view.
    if (imageW != 0 && imageH != 0 && view.mHandle != 0) {
      int screenW = sContext.getWindowManager().getDefaultDisplay().getWidth();
      int screenH = sContext.getWindowManager().getDefaultDisplay().getHeight();
      float screenAspect = (float)screenW / (float)screenH;
      float imageAspect = (float)imageW / (float)imageH;

      FrameLayout.LayoutParams real_params = (FrameLayout.LayoutParams)view.getLayoutParams();

      int new_width = view.mW;
      int new_height = view.mH;

      // The view's own size replaces the screen size only when both width and height are nonzero.
      if (new_width != 0 && new_height != 0) {
        screenW = new_width;
        screenH = new_height;
      }

      // STRETCH ignores the image aspect and takes the target area's size.
      if (view.mScaling == GALROVIK_SCALING_STRETCH) {
        real_params.width = screenW;
        real_params.height = screenH;

        if (sLogging) {
          Log.i(TAG, "Setting view layout to stretch ("+real_params.width+","+real_params.height+")");
        }
      } else if (view.mScaling == GALROVIK_SCALING_FILL) {
        // FILL: with a 1920x1080 screen (aspect 1.78) and a 1000x500 image (aspect 2.0), 2.0 is
        // greater, so the size becomes 2160x1080 and overflows horizontally.
        if (imageAspect > screenAspect) {
          real_params.width = (int)(screenH*imageAspect);
          real_params.height = screenH;
        } else {
          real_params.width = screenW;
          real_params.height = (int)(screenW/imageAspect);
        }

        if (sLogging) {
          Log.i(TAG, "Setting view layout to fill ("+real_params.width+","+real_params.height+")");
        }
      } else {
        // FULL: with the same numbers the size becomes 1920x960, leaving bands above and below.
        if (imageAspect > screenAspect) {
          real_params.width = screenW;
          real_params.height = (int)(screenW/imageAspect);
        } else {
          real_params.width = (int)(screenH*imageAspect);
          real_params.height = screenH;
        }

        if (sLogging) {
          Log.i(TAG, "Setting view layout to full ("+real_params.width+","+real_params.height+")");
        }
      }

      int gravity;
      // Same gravity rules as getGravityFromPlacement, repeated here with a log line for each
      // choice.
      if ((view.mPlacement & GALROVIK_PLACEMENT_BOTTOM) != 0) {
        gravity = Gravity.BOTTOM;
        if (sLogging) {
          Log.i(TAG, "Setting view layout to bottom ("+real_params.width+","+real_params.height+")");
        }
      } else if ((view.mPlacement & GALROVIK_PLACEMENT_TOP) != 0) {
        gravity = Gravity.TOP;
        if (sLogging) {
          Log.i(TAG, "Setting view layout to top ("+real_params.width+","+real_params.height+")");
        }
      } else {
        gravity = Gravity.CENTER_VERTICAL;
        if (sLogging) {
          Log.i(TAG, "Setting view layout to vertical center ("+real_params.width+","+real_params.height+")");
        }
      }
      if ((view.mPlacement & GALROVIK_PLACEMENT_LEFT) != 0) {
        gravity |= Gravity.LEFT;
        if (sLogging) {
          Log.i(TAG, "Setting view layout to left ("+real_params.width+","+real_params.height+")");
        }
      } else if ((view.mPlacement & GALROVIK_PLACEMENT_RIGHT) != 0) {
        gravity |= Gravity.RIGHT;
        if (sLogging) {
          Log.i(TAG, "Setting view layout to right ("+real_params.width+","+real_params.height+")");
        }
      } else {
        gravity |= Gravity.CENTER_HORIZONTAL;
        if (sLogging) {
          Log.i(TAG, "Setting view layout to horizontal center ("+real_params.width+","+real_params.height+")");
        }
      }

      real_params.gravity = gravity;

      // The new parameters apply on the next layout pass, which requestLayout asks for.
      view.setLayoutParams(real_params);
      view.requestLayout();
    }
  }

  /**
   * Updates the ad layout on the UI thread when the screen or video size changed, or when forced.
   * Screen size changes are passed on to the native code.
   */
  public static void updateAdLayout(final boolean forced_val)
  {
    // The whole update runs on the UI thread; forced_val resizes the image views even when the
    // screen size did not change.
    sContext.runOnUiThread(new Runnable() {
      public void run() {
        boolean orientation_changed = updateVideoSize(forced_val);

        if (orientation_changed || forced_val) {
          // Each image view is updated only while its dialog exists, since internalReleaseImage
          // and internalReleaseVideo null the dialogs and views.
          synchronized (sContext) {
            if (sAdView != null && sAdBackgroundDialog != null) {
              updateView(sAdView);
            }
            if (sAdView2 != null && sAdForegroundDialog != null) {
              updateView(sAdView2);
            }
          }
        }
      }
    });
  }

  /**
   * Reports a changed screen size to native code and returns whether it changed, then aspect-fits
   * each playing video view into its window; for example a 1280x720 video (1.78) in a 1080x1920
   * window (0.5625) becomes 1080 wide and 607 high.
   */
  public static boolean updateVideoSize(final boolean forced_update)
  {
    boolean orientation_changed = false;

    int screen_width = sContext.getWindowManager().getDefaultDisplay().getWidth();
    int screen_height = sContext.getWindowManager().getDefaultDisplay().getHeight();
    float screen_aspect = (float)screen_width / (float)screen_height;

    // The first call always counts as a change because the cached size starts at zero.
    if (screen_width != sScreenWidth || screen_height != sScreenHeight) {
      sScreenWidth = screen_width;
      sScreenHeight = screen_height;
      on_screen_changed(sScreenWidth, sScreenHeight);

      orientation_changed = true;
    }

    // Holds the lock while reading the players and views, which the release and stop paths clear
    // under the same lock.
    synchronized (sContext) {
      if (sMediaPlayer != null && sVideoView != null) {
        int currentWidth = sMediaPlayer.getVideoWidth();
        int currentHeight = sMediaPlayer.getVideoHeight();
        // A player with no size yet reports 0x0, making the aspect NaN: it never equals the cached
        // value, so the view is resized on every call, and the else branch gives width 0.
        float currentAspect = (float)currentWidth / (float)currentHeight;

        int maxWidth = sVideoW;
        int maxHeight = sVideoH;
        float maxAspect = (float)maxWidth / (float)maxHeight;

        // The screen and window aspects are shared with the ad block below, which may find them
        // just updated by this block.
        if (forced_update || currentAspect != sVideoAspect || screen_aspect != sScreenAspect || maxAspect != sWindowAspect) {
          if (sLogging) {
            Log.i(TAG, "Video orientation or aspect changed");
          }

          sVideoAspect = currentAspect;
          sScreenAspect = screen_aspect;
          sWindowAspect = maxAspect;

          ViewGroup.LayoutParams params = sVideoView.getLayoutParams();

          // A wider video than its window takes the full width; otherwise it takes the full height
          // and its width follows the aspect.
          if (currentAspect > maxAspect) {
            params.width = maxWidth;
            params.height = (int)(maxWidth / currentAspect);
          } else {
            params.width = (int)(maxHeight * currentAspect);
            params.height = maxHeight;
          }

          sVideoView.setLayoutParams(params);
        }
      }

      // Same fit for the linear ad player, using the ad window and its own cached aspect.
      if (sAdMediaPlayer != null && sAdVideoView != null) {
        int currentWidth = sAdMediaPlayer.getVideoWidth();
        int currentHeight = sAdMediaPlayer.getVideoHeight();
        float currentAspect = (float)currentWidth / (float)currentHeight;

        int maxWidth = sAdVideoW;
        int maxHeight = sAdVideoH;
        float maxAspect = (float)maxWidth / (float)maxHeight;

        if (forced_update || currentAspect != sAdVideoAspect || screen_aspect != sScreenAspect || maxAspect != sWindowAspect) {
          if (sLogging) {
            Log.i(TAG, "Video orientation or aspect changed");
          }

          sAdVideoAspect = currentAspect;
          sScreenAspect = screen_aspect;
          sWindowAspect = maxAspect;

          ViewGroup.LayoutParams params = sAdVideoView.getLayoutParams();

          if (currentAspect > maxAspect) {
            params.width = maxWidth;
            params.height = (int)(maxWidth / currentAspect);
          } else {
            params.width = (int)(maxHeight * currentAspect);
            params.height = maxHeight;
          }

          sAdVideoView.setLayoutParams(params);
        }
      }

      return orientation_changed;
    }
  }

  /**
   * Only logs; running state is managed by the pause and resume methods.
   */
  protected static boolean internalOnStart()
  {
    if (sLogging) {
      Log.i(TAG, "internalOnStart");
    }

    return true;
  }

  /**
   * Same steps as internalOnPause, and the sIsRunning guard makes a stop after a pause do nothing.
   */
  protected static boolean internalOnStop()
  {
    if (sLogging) {
      Log.i(TAG, "internalOnStop");
    }

    synchronized (sContext) {
      // Calls suspend on each existing video view and stops orientation updates while not running.
      if (sIsRunning) {
        sIsRunning = false;

        if (sAdVideoView != null) {
          sAdVideoView.suspend();
        }
        if (sVideoView != null) {
          sVideoView.suspend();
        }

        if (sOrientationListener != null) {
          sOrientationListener.disable();
        }
      }
      return true;
    }
  }

  /**
   * Requires sContext, since the lock is taken on it.
   */
  protected static boolean internalOnPause()
  {
    if (sLogging) {
      Log.i(TAG, "internalOnPause");
    }

    synchronized (sContext) {
      if (sIsRunning) {
        sIsRunning = false;

        if (sAdVideoView != null) {
          sAdVideoView.suspend();
        }
        if (sVideoView != null) {
          sVideoView.suspend();
        }

        if (sOrientationListener != null) {
          sOrientationListener.disable();
        }
      }

      return true;
    }
  }

  /**
   * Sets sIsRunning, which internalPlayVideo checks both before and after posting its UI work.
   */
  protected static boolean internalOnResume()
  {
    if (sLogging) {
      Log.i(TAG, "internalOnResume");
    }

    synchronized (sContext) {
      // Skipped when already running, so repeated resumes do not resume the views twice.
      if (!sIsRunning) {
        if (sVideoView != null) {
          sVideoView.resume();
        }
        if (sAdVideoView != null) {
          sAdVideoView.resume();
        }

        if (sOrientationListener != null) {
          sOrientationListener.enable();
        }

        sIsRunning = true;
      }

      return true;
    }
  }

  /**
   * Must run after internalConfigure and before any further use: it reads sVideoRequests, locks on
   * sContext and sets sContext to null last, so later calls that lock on it fail until
   * internalConfigure runs again.
   */
  protected static void internalTerminate()
  {
    synchronized (sContext) {
      // Logging and toasts are reset to their on defaults. The pending requests' players are
      // released and the shown dialogs dismissed; sAdMediaPlayer, the visibility flags and the
      // layouts are not cleared here.
      for (InternalVideoRequest req : sVideoRequests.values()) {
        // Releases the players directly, so InternalVideoRequest.release, which also restores the
        // requested orientation, does not run here.
        if (req.mMP != null) {
          req.mMP.release();
        }
      }
      // Dismisses every layer that exists, whichever of them were created.
      for (Dialog dialog : new Dialog[] { sAdBackgroundDialog, sVideoDialog, sAdVideoDialog, sAdForegroundDialog, sMediaControlDialog }) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
      sLogging = true;
      sShowDebugToast = true;
      sIsRunning = false;

      sMediaPlayer = null;
      sAdVideoView = null;
      sVideoView = null;
      sAdView = null;
      sAdView2 = null;
      sTouchView = null;
      sAdBackgroundDialog = null;
      sVideoDialog = null;
      sAdVideoDialog = null;
      sAdForegroundDialog = null;
      sMediaControlDialog = null;
      sExitButton = null;
      sLinkButton = null;
      sAdTimeText = null;

      // Handles start again at 1 after the next configuration.
      sRequestCounter = 1;

      if (sOrientationListener != null) {
        sOrientationListener.disable();
      }
      sOrientationListener = null;
      sOrientation = -1;

      sVideoAspect = 0.0f;
      sAdVideoAspect = 0.0f;
      sScreenAspect = 0.0f;
      sWindowAspect = 0.0f;
      sScreenWidth = 0;
      sScreenHeight = 0;

      sVideoRequests = null;
      sImageRequests = null;

      // Set last so that the lock object stays valid for the whole block.
      sContext = null;
    }
  }

  /**
   * Query the Java runtime for various things. See GALROVIK_QUERY_* constants.
   * Returns the queried value in the upper 32 bits, or GALROVIK_RESULT_INVALID_PARAM.
   *
   * @param queryType   One of the GALROVIK_QUERY_* values
   * @param requestHandle  Handle for the request being queried.
   */
  protected long internalQueryInt(int queryType, int requestHandle)
  {
    // An unknown query type also returns INVALID_PARAM; a width of 1280 is returned as 1280
    // shifted left by 32, which is 5497558138880.
    long ret_val = GALROVIK_RESULT_INVALID_PARAM;

    if (queryType == GALROVIK_QUERY_MEDIA_WIDTH) {
      synchronized (sContext) {
        InternalVideoRequest req = sVideoRequests.get(requestHandle);

        // Handle 0 is rejected, and a player with no size yet yields 0 in the upper half.
        if (requestHandle != 0 && req != null && req.mHandle == requestHandle) {
          ret_val =(long)req.getWidth() << 32;
        } else {
          ret_val = GALROVIK_RESULT_INVALID_PARAM;
        }
      }
    } else if (queryType == GALROVIK_QUERY_MEDIA_HEIGHT) {
      synchronized (sContext) {
        InternalVideoRequest req = sVideoRequests.get(requestHandle);

        if (requestHandle != 0 && req != null && req.mHandle == requestHandle) {
          ret_val =(long)req.getHeight() << 32;
        } else {
          ret_val = GALROVIK_RESULT_INVALID_PARAM;
        }
      }
    }

    return ret_val;
  }

  /**
   * Download <uri> from the internet.
   *
   * @param uri     URI to download from.
   * @param maxSize Maximum size to read, in bytes.
   * @return Request handle, or 0 if the request could not be set up.
   */
  protected static int internalRequestDownload(final String uri, final int maxSize)
  {
    if (sLogging) {
      Log.i(TAG, "internalRequestDownload: '"+uri+"'");
    }

    // The request is kept in no map; its only link to native code is the handle passed back
    // through on_download_complete or on_download_failed.
    int ret_val = 0;

    synchronized (sContext) {
      // The constructor takes the handle from sRequestCounter, which this lock keeps distinct from
      // the other requests' handles.
      InternalDownloadRequest request = new InternalDownloadRequest(uri, maxSize);
      ret_val = request.mHandle;

      if (!request.execute()) {
        if (sLogging) {
          Log.w(TAG, "internalRequestDownload - Failed to set up new request");
        }
        ret_val = 0;
      }
    }

    return ret_val;
  }

  /**
   * Request loading of an image from the specified URI.
   *
   * @param uri     URI to download from.
   * @return Request handle, or 0 if the request could not be set up.
   */
  protected static int internalRequestImage(final String uri)
  {
    if (sLogging) {
      Log.i(TAG, "internalRequestImage: '"+uri+"'");
    }

    int ret_val = 0;

    synchronized (sContext) {
      // The constructor consumes a handle even when execute fails.
      InternalImageRequest request = new InternalImageRequest(uri);

      if (!request.execute()) {
        if (sLogging) {
          Log.w(TAG, "internalRequestImage - Failed to set up new request");
        }
        ret_val = 0;
      } else {
        // Stored so internalGetImageStatus, internalShowImage and internalReleaseImage can find
        // it; the download callbacks act on the request object itself.
        sImageRequests.put(request.mHandle, request);

        if (sLogging) {
          Log.i(TAG, "Requested image, handle = "+request.mHandle);
        }

        ret_val = request.mHandle;
      }
    }

    return ret_val;
  }

  /**
   * Release a previously requested image, if it exists, and close the ad layers.
   *
   * @param handle_val Handle of the image to release.
   * @return Boolean true if image already existed and is now released or false if it did not exist.
   */
  protected static boolean internalReleaseImage(final int handle_val)
  {
    if (sLogging) {
      Log.i(TAG, "internalReleaseImage - Releasing image request "+handle_val);
    }

    boolean ret_val = false;

    // Removes the handle under the lock; the teardown below is posted whatever the lookup found,
    // so even a false return closes all ad layers.
    InternalImageRequest request;
    // Lock access from other threads
    synchronized (sContext) {
      request = sImageRequests.get(handle_val);

      if (request != null) {
        sImageRequests.remove(handle_val);
        ret_val = true;
      }
    }

    // Nulling the dialogs, buttons and views makes the next internalSetupAdView build all three
    // layers again.
    sContext.runOnUiThread(new Runnable() {
      public void run() {

        synchronized (sContext) {
          if (sMediaControlDialog != null) {
            sMediaControlDialog.dismiss();
            sMediaControlDialog = null;
            sExitButton = null;
            sLinkButton = null;
            sAdTimeText = null;
          }
          if (sVideoDialog != null) {
            sVideoDialog.dismiss();
            sVideoDialog = null;
          }
          if (sAdVideoDialog != null) {
            sAdVideoDialog.dismiss();
            sAdVideoDialog = null;
          }
          if (sAdBackgroundDialog != null) {
            sAdBackgroundDialog.dismiss();
            sAdBackgroundDialog = null;
          }
          if (sAdForegroundDialog != null) {
            sAdForegroundDialog.dismiss();
            sAdForegroundDialog = null;
          }

          sAdView = null;
          sAdView2 = null;
          sTouchView = null;
        }
      }
    });

    return ret_val;
  }

  /**
   * Returns the status of an image request. See GALROVIK_STATUS_* constants.
   * Returns GALROVIK_STATUS_FAILED_TO_LOAD if the handle is unknown.
   *
   * @param handle_val  Handle for the image request being queried.
   */
  protected static int internalGetImageStatus(final int handle_val)
  {
    // Unknown and zero handles both report FAILED_TO_LOAD, so a caller cannot tell a missing
    // request from a failed one.
    int ret_val = 0;

    synchronized (sContext) {
      InternalImageRequest request = sImageRequests.get(handle_val);

      if (handle_val != 0 && request != null && request.mHandle == handle_val) {
        ret_val = request.mStatus;
      } else {
        ret_val = GALROVIK_STATUS_FAILED_TO_LOAD;
      }
    }

    return ret_val;
  }

  /**
   * Show the image for specified handle with specified screen placement, scaling and level.
   *
   * @param handle_val    Handle for the image to show.
   * @param placement_val Placement flags for the image.
   * @param scaling_val   Scaling mode for the image.
   * @param level_val     Z-order level for the image.
   * @return GALROVIK_RESULT_OK if operation was successful so far,
   *         GALROVIK_RESULT_NOT_READY if the image is not loaded yet, or
   *         GALROVIK_RESULT_INVALID_PARAM for an unknown handle.
   */
  protected static int internalShowImage(
    final int handle_val,
    final int placement_val,
    final int scaling_val,
    final int level_val,
    final int x_val,
    final int y_val,
    final int w_val,
    final int h_val
    )
  {
    // Checked now to give a synchronous result and again on the UI thread, because the image may
    // be released in between.
    synchronized (sContext) {
      InternalImageRequest request = sImageRequests.get(handle_val);

      if (request == null || request.mHandle != handle_val) {
        return GALROVIK_RESULT_INVALID_PARAM;
      } else if (request.mBitmap == null) {
        return GALROVIK_RESULT_NOT_READY;
      }
    }

    // Assumes internalSetupAdView has created the chosen layer's view and dialog, which
    // internalPlayVideo does.
    sContext.runOnUiThread(new Runnable() {
      public void run() {
        if (sLogging) {
          Log.i(TAG, "internalShowImage: '"+handle_val+"'");
        }

        synchronized (sContext) {
          InternalImageRequest request = sImageRequests.get(handle_val);

          if (request != null && request.mHandle == handle_val) {
            // The bitmap, placement, scaling, handle and rectangle go to the view; updateView
            // reads them back from it later.
            if (level_val == GALROVIK_LEVEL_BEHIND) {
              sAdView.updateImage(request.mBitmap, placement_val, scaling_val, request.mHandle, x_val, y_val, w_val, h_val);
              sAdView.clearAnimation();
              sAdBackgroundDialog.getWindow().setWindowAnimations(0);
            } else {
              sAdView2.updateImage(request.mBitmap, placement_val, scaling_val, request.mHandle, x_val, y_val, w_val, h_val);
              sAdView2.clearAnimation();
              sAdForegroundDialog.getWindow().setWindowAnimations(0);
            }
          }
        }

        // updateAdLayout posts a further runnable, so the forced relayout runs after the SHOWN
        // event below is posted.
        updateAdLayout(true);

        post_image_event(handle_val, GALROVIK_EVENT_IMAGE_SHOWN);
      }
    });

    return GALROVIK_RESULT_OK;
  }

  /**
   * Hide the image with specified handle.
   *
   * @param handle_val  Handle for the image to hide.
   * @return GALROVIK_RESULT_OK.
   */
  protected static int internalHideImage(final int handle_val)
  {
    // Each layer is checked on its own, so a handle shown on both produces two HIDDEN events; the
    // call returns OK even when the handle is shown nowhere.
    sContext.runOnUiThread(new Runnable() {
      public void run() {
        boolean reported = false;
        int report_image = 0;

        synchronized (sContext) {
          // The view keeps its placement and scaling but gets a null bitmap.
          if (sAdView != null && sAdView.mHandle == handle_val) {
            report_image = sAdView.mHandle;
            sAdView.updateImage(null, sAdView.mPlacement, sAdView.mScaling, handle_val, 0, 0, 0, 0);
            // Handle 0 is never reported as hidden.
            reported = report_image != 0;
          }
        }

        if (reported) {
          post_image_event(report_image, GALROVIK_EVENT_IMAGE_HIDDEN);
        }

        reported = false;
        report_image = 0;

        synchronized (sContext) {
          if (sAdView2 != null && sAdView2.mHandle == handle_val) {
            report_image = sAdView2.mHandle;
            sAdView2.updateImage(null, sAdView2.mPlacement, sAdView2.mScaling, handle_val, 0, 0, 0, 0);
            reported = report_image != 0;
          }
        }

        if (reported) {
          post_image_event(report_image, GALROVIK_EVENT_IMAGE_HIDDEN);
        }

        updateAdLayout(true);
      }
    });

    return GALROVIK_RESULT_OK;
  }

  /**
   * Toggles the exit button on and off.
   *
   * @return Always true.
   */
  protected static boolean internalShowExitButton(boolean show_val)
  {
    // Sets the per-ad bit; refreshAdComponents runs only when the bit actually changed.
    int old_flags = sAdComponentCurrentVisibilityFlags;

    if (show_val) {
      sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_EXIT_BUTTON_FLAG;
    } else {
      sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_EXIT_BUTTON_FLAG;
    }

    if (old_flags != sAdComponentCurrentVisibilityFlags) {
      refreshAdComponents();
    }

    return true;
  }

  /**
   * Sets the visibility flags for ad components.
   *
   * If a given component flag is set, the given component is shown, otherwise it is hidden.
   *
   * @param components_to_change One or more components to change, bitflags composed of AD_COMPONENT_*_FLAG values. For example to change Link and Exit buttons, use value AD_COMPONENT_EXIT_BUTTON_FLAG | AD_COMPONENT_LINK_BUTTON_FLAG.
   * @param show Whether component values selected by the flag are shown or not. 
   * @return Always true.
   */
  protected static boolean internalShowAdComponents(int components_to_change, boolean show)
  {
    // Changes the global bits for every component named in the mask, e.g. 4|8 switches exit and
    // link together.
    int old_flags = sAdComponentGlobalVisibilityFlags;

    if (show) {
      sAdComponentGlobalVisibilityFlags |= components_to_change;
    } else {
      sAdComponentGlobalVisibilityFlags &= ~components_to_change;
    }

    if (old_flags != sAdComponentGlobalVisibilityFlags) {
      refreshAdComponents();
    }

    return true;
  }

  protected static void refreshAdComponents()
  {
    // The runnable reads both flag words and the layouts when it runs, so several changes made
    // before it runs show only their final result.
    if (sContext != null) {
      sContext.runOnUiThread(new Runnable() {
          public void run() {
            if (sContext != null) {
              synchronized (sContext) {

                // Update exit button visibility

                if ((sAdComponentGlobalVisibilityFlags & AD_COMPONENT_EXIT_BUTTON_FLAG) != 0 &&
                    (sAdComponentCurrentVisibilityFlags & AD_COMPONENT_EXIT_BUTTON_FLAG) != 0 &&
                    !sLayouts[AD_COMPONENT_EXIT_BUTTON].ignoreComponent) {
                  // INVISIBLE keeps each view's space in the layout; the null checks cover the
                  // time after the media control dialog was torn down.
                  if (sExitButton != null && sExitButton.getVisibility() != View.VISIBLE) {
                    sExitButton.setVisibility(View.VISIBLE);
                  }
                } else {
                  if (sExitButton != null && sExitButton.getVisibility() != View.INVISIBLE) {
                    sExitButton.setVisibility(View.INVISIBLE);
                  }
                }

                // Update link button visibility

                if ((sAdComponentGlobalVisibilityFlags & AD_COMPONENT_LINK_BUTTON_FLAG) != 0 &&
                    (sAdComponentCurrentVisibilityFlags & AD_COMPONENT_LINK_BUTTON_FLAG) != 0 &&
                    !sLayouts[AD_COMPONENT_LINK_BUTTON].ignoreComponent) {
                  if (sLinkButton != null && sLinkButton.getVisibility() != View.VISIBLE) {
                    sLinkButton.setVisibility(View.VISIBLE);
                  }
                } else {
                  if (sLinkButton != null && sLinkButton.getVisibility() != View.INVISIBLE) {
                    sLinkButton.setVisibility(View.INVISIBLE);
                  }
                }

                // Update ad time visibility

                if ((sAdComponentGlobalVisibilityFlags & AD_COMPONENT_AD_DURATION_FLAG) != 0 &&
                    (sAdComponentCurrentVisibilityFlags & AD_COMPONENT_AD_DURATION_FLAG) != 0 &&
                    !sLayouts[AD_COMPONENT_AD_DURATION].ignoreComponent) {
                  if (sAdTimeText != null && sAdTimeText.getVisibility() != View.VISIBLE) {
                    sAdTimeText.setVisibility(View.VISIBLE);
                  }
                } else {
                  if (sAdTimeText != null && sAdTimeText.getVisibility() != View.INVISIBLE) {
                    sAdTimeText.setVisibility(View.INVISIBLE);
                  }
                }

              }
            }
          }
      });
    }
  }

  /**
   * Toggles whether the link button is available.
   *
   * @return Always true.
   */
  protected static boolean internalShowLink(boolean show_val)
  {
    int old_flags = sAdComponentCurrentVisibilityFlags;

    if (show_val) {
      sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_LINK_BUTTON_FLAG;
    } else {
      sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_LINK_BUTTON_FLAG;
    }

    if (old_flags != sAdComponentCurrentVisibilityFlags) {
      refreshAdComponents();
    }

    return true;
  }

  /**
   * Set the time of the currently playing ad.
   * A negative time hides the time part of the text.
   *
   * @param show_val Whether to show or hide the ad duration field.
   * @param timeInSec_val Time to show, in seconds.
   * @param index_val  Index of the currently playing ad in a string of ads.
   * @param count_val  Total number of ads in the string of ads.
   * @return False if the SDK is not configured, true otherwise.
   */
  protected static boolean internalShowAdTime(final boolean show_val, final float timeInSec_val, final int index_val, final int count_val)
  {
    // The flag is changed at once, even when sContext is null and the method returns false.
    final int old_flags = sAdComponentCurrentVisibilityFlags;

    if (show_val) {
      sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_AD_DURATION_FLAG;
    } else {
      sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_AD_DURATION_FLAG;
    }

    // Without a configured SDK the text is not updated and no refresh is posted.
    if (sContext == null) {
      return false;
    }

    sContext.runOnUiThread(new Runnable() {
      public void run() {
        if (sContext != null) {
          synchronized (sContext) {
            // Hiding leaves the last text in place and only changes visibility.
            if (sAdTimeText != null && show_val) {
              // For 75.5 seconds: minutes 1 and seconds 15, shown as "Ad : (1.15)", or "Ad 1/3 :
              // (1.15)" with index 0 of 3; 65 seconds gives "1.05".
              int minutes = (int)(timeInSec_val / 60.0f);
              int seconds = (int)(timeInSec_val - 60 * minutes);

              // A negative time shows only the ad index when there are several ads and an empty
              // text for a single ad.
              if (timeInSec_val < 0.0f && count_val > 1) {
                sAdTimeText.setText("Ad " + (index_val + 1) + "/" + count_val);
              } else if (timeInSec_val < 0.0f) {
                sAdTimeText.setText("");
              } else {
                if (count_val > 1) {
                  sAdTimeText.setText("Ad " + (index_val + 1) + "/" + count_val +" : (" + minutes + "." + (seconds < 10 ? "0" : "") + seconds + ")");
                } else {
                  sAdTimeText.setText("Ad : (" + minutes + "." + (seconds < 10 ? "0" : "") + seconds + ")");
                }
              }
            }

            if (old_flags != sAdComponentCurrentVisibilityFlags) {
              refreshAdComponents();
            }
          }
        }
      }
    });

    return true;
  }

  /**
   * Reserves a new ad request handle.
   *
   * @return The new handle, or 0 if the SDK is not configured.
   */
  protected static int internalRequestAd()
  {
    // The handle only reserves a number from the shared counter; no request object or map entry is
    // made.
    if (sContext == null) {
      return 0;
    }

    int ret_val = 0;

    synchronized (sContext) {

      // Shares the counter with downloads, images and videos, so an ad handle never equals a media
      // handle issued before the next reset.
      ret_val = sRequestCounter++;

      if (sLogging) {
        Log.i(TAG, "internalRequestAd: '"+ret_val+"'");
      }

      showDebugToast("Ad requested = "+ret_val);

    }

    return ret_val;
  }

  /**
   * BOTTOM|RIGHT (36) gives bottom right, TOP|BOTTOM (12) gives bottom, and 0 centers on both
   * axes.
   */
  private static int getGravityFromPlacement(int placement_val)
  {
    int gravity;
    if ((placement_val & GALROVIK_PLACEMENT_BOTTOM) != 0) {
      gravity = Gravity.BOTTOM;
    } else if ((placement_val & GALROVIK_PLACEMENT_TOP) != 0) {
      gravity = Gravity.TOP;
    } else {
      gravity = Gravity.CENTER_VERTICAL;
    }
    if ((placement_val & GALROVIK_PLACEMENT_LEFT) != 0) {
      gravity |= Gravity.LEFT;
    } else if ((placement_val & GALROVIK_PLACEMENT_RIGHT) != 0) {
      gravity |= Gravity.RIGHT;
    } else {
      gravity |= Gravity.CENTER_HORIZONTAL;
    }

    return gravity;
  }

  /**
   * Sets the handle of the ad currently being shown.
   *
   * @param value Handle of the current ad.
   */
  static int sCurrentAdHandle = 0;
  /**
   * Stores the handle in sCurrentAdHandle; nothing else changes.
   */
  protected static void internalSetCurrentAd(int value)
  {
    if (sLogging) {
      Log.i(TAG, "internalSetCurrentAd: '"+value+"'");
    }

    sCurrentAdHandle = value;
  }

  /**
   * Sets the text shown on the link button.
   *
   * @param text String to show.
   */
  protected static void setLinkText(String text)
  {
    if (sLogging) {
      Log.i(TAG, "setLinkText: '"+text+"'");
    }

    // An existing link button keeps its text until internalSetupAdView creates a new one.
    sLinkButtonText = text;
  }

  /**
   * Creates each of the three layers only if its dialog is null, without showing any; it runs on
   * the UI thread from internalPlayVideo, and the button sizes come from the current screen size.
   */
  protected static void internalSetupAdView()
  {
    if (sLogging) {
      Log.i(TAG, "Setting up views for ad");
    }

    // Create background layer for ads

    if (sAdBackgroundDialog == null) {
      if (sLogging) {
        Log.i(TAG, "Creating background layer");
      }
      // Fullscreen translucent dialog whose black decor view serves as the ad background until a
      // fullscreen setting changes its colour.
      sAdBackgroundDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

      sAdBackgroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      sAdBackgroundDialog.setCancelable(false);
      sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
      Window windowLayer = sAdBackgroundDialog.getWindow();
      WindowManager.LayoutParams paramLayer = windowLayer.getAttributes();
      // No dimming, and FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows
      // behind it.
      paramLayer.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      paramLayer.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
      windowLayer.setAttributes(paramLayer);

      sAdView = new MediaBackgroundView(sContext);
      ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER); 
      sAdBackgroundDialog.addContentView(sAdView, params);
      sAdView.clearAnimation();
      sAdBackgroundDialog.getWindow().setWindowAnimations(0);
      // A null image with handle 0 makes updateView skip this view until internalShowImage sets an
      // image.
      sAdView.updateImage(null, GalrovikSDK.GALROVIK_PLACEMENT_CENTER, GalrovikSDK.GALROVIK_SCALING_STRETCH, 0, 0, 0, 0, 0);
    }

    // Create foreground layer for ads

    if (sAdForegroundDialog == null) {
      if (sLogging) {
        Log.i(TAG, "Creating foreground layer");
      }
      sAdForegroundDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

      sAdForegroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      sAdForegroundDialog.setCancelable(false);
      Window windowLayer = sAdForegroundDialog.getWindow();
      WindowManager.LayoutParams paramLayer = windowLayer.getAttributes();
      paramLayer.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      paramLayer.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
      windowLayer.setAttributes(paramLayer);

      sAdView2 = new MediaBackgroundView(sContext);
      ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER); 
      sAdView2.clearAnimation();

      sAdForegroundDialog.addContentView(sAdView2, params);
      sAdView2.clearAnimation();
      sAdForegroundDialog.getWindow().setWindowAnimations(0);
      sAdView2.updateImage(null, GalrovikSDK.GALROVIK_PLACEMENT_CENTER, GalrovikSDK.GALROVIK_SCALING_STRETCH, 0, 0, 0, 0, 0);

    }

    // Create the media control layer

    if (sMediaControlDialog == null) {
      if (sLogging) {
        Log.i(TAG, "Creating media controls layer");
      }

      // Top layer; it has no FLAG_NOT_TOUCH_MODAL, and the touch view filling it receives the
      // taps.
      sMediaControlDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

      sMediaControlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      sMediaControlDialog.setCancelable(false);
      sMediaControlDialog.getWindow().setBackgroundDrawable(null);
      Window windowLayer = sMediaControlDialog.getWindow();
      WindowManager.LayoutParams paramLayer = windowLayer.getAttributes();
      paramLayer.gravity = Gravity.CENTER;
      paramLayer.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      windowLayer.setAttributes(paramLayer);

      sTouchView = new MediaBackgroundView(sContext);
      // Clickable so that taps reach the listener below rather than falling through.
      sTouchView.setClickable(true);
      ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER); 
      sTouchView.clearAnimation();
      sMediaControlDialog.addContentView(sTouchView, params);
      sTouchView.clearAnimation();
      sMediaControlDialog.getWindow().setWindowAnimations(0);
      sTouchView.updateImage(null, GalrovikSDK.GALROVIK_PLACEMENT_CENTER, GalrovikSDK.GALROVIK_SCALING_STRETCH, 0, 0, 0, 0, 0);
      sTouchView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (sLogging) {
            Log.i(TAG, "Media control layer clicked");
          }
          on_tap_ad();
        }
      });

      sExitButton = new Button(sContext);

      int width = sContext.getWindowManager().getDefaultDisplay().getWidth();
      int height = sContext.getWindowManager().getDefaultDisplay().getHeight();

      // Button size is a twentieth of the longer screen side
      int maxWidth = width / 20;
      // On a 1080x1920 screen the size is 1920/20 = 96, with margins of 96/8 = 12; the link button
      // and time text are 384x96.
      if (width <= height) {
        maxWidth = height / 20;
      }

      // Placements are read only here, so a later setComponentLayout moves these views only after
      // the layer is rebuilt.
      int exitGravity = getGravityFromPlacement(sLayouts[AD_COMPONENT_EXIT_BUTTON].placement);

      FrameLayout.LayoutParams exitParams = new FrameLayout.LayoutParams(maxWidth,maxWidth,exitGravity);
      exitParams.setMargins(maxWidth/8,maxWidth/8,maxWidth/8,maxWidth/8);
      sMediaControlDialog.addContentView(sExitButton, exitParams);
      sExitButton.setLayoutParams(exitParams);
      sExitButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (sLogging) {
            Log.i(TAG, "Exit button pressed by user");
          }
          on_exit_or_skip();
        }
      });
      // Hidden until refreshAdComponents or the OS-controls flag of internalPlayVideo shows it.
      sExitButton.setVisibility(View.INVISIBLE);

      sLinkButton = new Button(sContext);
      sLinkButton.setBackgroundColor(0x80000000);
      sLinkButton.setTextColor(Color.WHITE);
      sLinkButton.setPadding(5,5,5,5);
      // Uses the text stored at the moment the layer is built.
      sLinkButton.setText(sLinkButtonText);

      int linkGravity = getGravityFromPlacement(sLayouts[AD_COMPONENT_LINK_BUTTON].placement);

      FrameLayout.LayoutParams linkParams = new FrameLayout.LayoutParams(maxWidth*4,maxWidth,linkGravity);
      linkParams.setMargins(maxWidth/8,maxWidth/8,maxWidth/8,maxWidth/8);
      sMediaControlDialog.addContentView(sLinkButton, linkParams);
      sLinkButton.setLayoutParams(linkParams);
      sLinkButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (sLogging) {
            Log.i(TAG, "Link button pressed by user");
          }
          on_tap_link();
        }
      });
      sLinkButton.setVisibility(View.INVISIBLE);

      // Create ad duration field

      sAdTimeText = new TextView(sContext);
      sAdTimeText.setTextColor(Color.WHITE);
      sAdTimeText.setPadding(5,5,5,5);
      sAdTimeText.setText("");

      int timeGravity = getGravityFromPlacement(sLayouts[AD_COMPONENT_AD_DURATION].placement);

      FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(maxWidth*4,maxWidth,timeGravity);
      timeParams.setMargins(maxWidth/8,maxWidth/8,maxWidth/8,maxWidth/8);
      sMediaControlDialog.addContentView(sAdTimeText, timeParams);
      sAdTimeText.setLayoutParams(timeParams);
      sAdTimeText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Opens the URI in a web browser or web content viewer.
   *
   * @param uri  URI to open.
   * @return Always true.
   */
  protected static boolean
  internalGoToURI(String uri)
  {
    if (sLogging) {
      Log.i(TAG, "Go to URI: " + uri);
    }
    // If no installed app handles the URI, startActivity throws ActivityNotFoundException, which
    // reaches the caller.
    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    sContext.startActivity(viewIntent);

    return true;
  }

  // Reads an InputStream and converts it to a String.
  public static String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
    // The String always has len characters; positions the single read does not fill keep the char
    // value 0.
    Reader reader = new InputStreamReader(stream, "UTF-8");        
    char[] buffer = new char[len];
    // One read call, so a short first read gives fewer characters of response text.
    reader.read(buffer);
    return new String(buffer);
  }

  // Given a string representation of a URL, sets up a connection and gets an input stream.
  private static String downloadUrl(String urlString) throws IOException
  {
    InputStream is = null;
    // Only read the first 64 characters of the response.
    int len = 64;

    try {
      URL url = new URL(urlString);
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      // Reads time out after 10 seconds and connecting after 15; a timeout surfaces as an
      // IOException.
      conn.setReadTimeout(10000 /* milliseconds */);
      conn.setConnectTimeout(15000 /* milliseconds */);
      conn.setRequestMethod("GET");
      conn.setDoInput(true);
      // Starts the query
      conn.connect();
      // The status is only logged; an error status makes getInputStream throw an IOException,
      // which PostTask absorbs.
      int response = conn.getResponseCode();
      if (sLogging) { Log.d(TAG, "Post response: " + response); }
      is = conn.getInputStream();

      // Convert the InputStream into a string
      return readIt(is, len);
    } finally {
      // Closes the stream on success and on failure once it was opened.
      if (is != null) {
        is.close();
      } 
    }
  }

  /**
   * Runs the GET on a background thread and logs the result in onPostExecute on the UI thread; the
   * result is used for nothing else.
   */
  private static class PostTask extends AsyncTask<String, Void, String>
  {  
    @Override
    protected String doInBackground(String... urls) {
      // Stays as the result when the request throws an IOException.
      String result = "Unable to retrieve tracking URL. URL may be invalid.";
      try {
        result = downloadUrl(urls[0]);
      } catch (IOException e) {
        // Nothing to do
      }
      return result;
    }  
    @Override
    protected void onPostExecute(String result) {
      if (sLogging) {
        Log.i(TAG, "Post URI response: "+result);
      }
    }
  }

  /**
   * HTTP GET URI.
   *
   * @param uri  URL to open.
   * @return Always true.
   */
  protected static boolean
  internalPostURI(String uri)
  {
    if (sLogging) {
      Log.i(TAG, "Post URI: " + uri);
    }

    // Returns before the request completes and reports no outcome to the caller.
    new PostTask().execute(uri);

    return true;
  }

  /**
   * Request loading of a video from the specified URI.
   * The video window is taken from the layout of the video or linear ad component.
   *
   * @param uri        URI to load from.
   * @param isLinearAd Whether the video is a linear ad.
   * @return Request handle, or 0 if the request could not be set up.
   */
  protected static int internalRequestVideo(final String uri, final boolean isLinearAd)
  {
    if (sLogging) {
      Log.i(TAG, "internalRequestVideo: '"+uri+"'");
    }

    int ret_val = 0;

    synchronized (sContext) {
      // The constructor creates the MediaPlayer and takes a handle even if execute fails later.
      InternalVideoRequest request = new InternalVideoRequest(uri, isLinearAd);

      ComponentLayout layout;
      // Linear ads use the LINEAR layout, other videos the VIDEO layout.
      if (isLinearAd) {
        layout = sLayouts[AD_COMPONENT_LINEAR];
      } else {
        layout = sLayouts[AD_COMPONENT_VIDEO];
      }

      int screenW = sContext.getWindowManager().getDefaultDisplay().getWidth();
      int screenH = sContext.getWindowManager().getDefaultDisplay().getHeight();

      // Zero width or height means the whole screen
      int w = (layout.width == 0) ? screenW : layout.width;
      int h = (layout.height == 0) ? screenH : layout.height;

      int y;
      // On a 1080x1920 screen with height 600, width 0 and placement 0: w = 1080, h = 600, y = 960
      // - 300 = 660 and x = 0; with BOTTOM, y = 1920 - 600 = 1320.
      if ((layout.placement & GALROVIK_PLACEMENT_TOP) != 0) {
        y = 0;
      } else if ((layout.placement & GALROVIK_PLACEMENT_BOTTOM) != 0) {
        y = screenH - h;
      } else {
        y = screenH / 2 - h / 2;
      }

      int x;
      if ((layout.placement & GALROVIK_PLACEMENT_LEFT) != 0) {
        x = 0;
      } else if ((layout.placement & GALROVIK_PLACEMENT_RIGHT) != 0) {
        x = screenW - w;
      } else {
        x = screenW / 2 - w / 2;
      }

      request.mVideoX = x;
      request.mVideoY = y;
      request.mVideoFullscreen = layout.fullscreen;
      request.mVideoW = w;
      request.mVideoH = h;

      // A failed setup releases the player at once, and the request is never stored.
      if (!request.execute()) {
        request.release();
        if (sLogging) {
          Log.w(TAG, "internalRequestVideo - Failed to set up new request");
        }
      } else {
        // Stored only after preparation has started, so status, play and release queries can find
        // it.
        sVideoRequests.put(request.mHandle, request);

        if (sLogging) {
          Log.i(TAG, "Requested video, handle = "+request.mHandle);
        }

        ret_val = request.mHandle;
      }
    }

    return ret_val;
  }

  /**
   * Fills in the rectangle that defines the video area.
   *
   * @param handle_val Handle of the video.
   * @param x_val     Screen position X of the video area in pixels from left top.
   * @param y_val     Screen position Y of the video area in pixels from left top.
   * @param w_val     Width of the video area in pixels.
   * @param h_val     Height of the video area in pixels.
   * @param fullscreen_val Whether the video background is filled black.
   * @return GALROVIK_RESULT_OK if operation was successful so far, or
   *         GALROVIK_RESULT_INVALID_PARAM for an unknown handle.
   */
  protected static int internalUpdateVideoWindow(int handle_val,
    int x_val,
    int y_val,
    int w_val,
    int h_val,
    boolean fullscreen_val)
  {
    if (sLogging) {
      Log.i(TAG, "Updating video window: " + handle_val + " " + x_val +"x"+ y_val +" "+ w_val +"x"+ h_val);
    }

    // The request's rectangle and the global rectangle of its kind change at once, even for a
    // request that is not playing; no resize is triggered here, updateVideoSize uses the new size
    // on its next run.
    synchronized (sContext) {

      final InternalVideoRequest req = sVideoRequests.get(handle_val);

      if (req != null && req.mHandle == handle_val) {
        req.mVideoX = x_val;
        req.mVideoY = y_val;
        req.mVideoW = w_val;
        req.mVideoH = h_val;
        req.mVideoFullscreen = fullscreen_val;

        // Linear ads write the ad rectangle, other videos the content rectangle.
        if (req.mIsLinearAd) {
          sAdVideoX = req.mVideoX;
          sAdVideoY = req.mVideoY;
          sAdVideoW = req.mVideoW;
          sAdVideoH = req.mVideoH;
          sAdVideoFullscreen = req.mVideoFullscreen;
        } else {
          sVideoX = req.mVideoX;
          sVideoY = req.mVideoY;
          sVideoW = req.mVideoW;
          sVideoH = req.mVideoH;
          sVideoFullscreen = req.mVideoFullscreen;
        }

        // Backgrounds are recoloured only while the content video dialog exists, even for a
        // linear-ad request, and only on the dialogs that exist when it runs. Recolouring is
        // posted to the UI thread.
        if (sVideoDialog != null) {
          sContext.runOnUiThread(new Runnable() {
            public void run() {
              if (req.mVideoFullscreen) {
                if (req.mIsLinearAd) {
                  if (sAdVideoDialog != null) {
                    sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                  }
                } else if (sVideoDialog != null) {
                  sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                }
                if (sAdBackgroundDialog != null) {
                  sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                }
              } else {
                if (req.mIsLinearAd) {
                  if (sAdVideoDialog != null) {
                    sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                  }
                } else if (sVideoDialog != null) {
                  sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                }
                if (sAdBackgroundDialog != null) {
                  sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                }
              }
            }
          });
        }

        return GALROVIK_RESULT_OK;

      } else {
        if (sLogging) {
          Log.w(TAG, "internalUpdateVideoWindow failed because of invalid handle = "+handle_val);
        }
        return GALROVIK_RESULT_INVALID_PARAM;
      }
    }
  }

  /**
   * Start playing the video corresponding to the handle.
   * Value of flags can be
   *  GALROVIK_PLAY_USE_OS_CONTROLS   0x01   Show the exit button and let the back key exit or skip.
   * @param handle_val Handle of the video to play.
   * @return GALROVIK_RESULT_OK if operation started successfully so far,
   *         GALROVIK_RESULT_NOT_READY if the video or application is not ready, or
   *         GALROVIK_RESULT_INVALID_PARAM for an unknown handle.
   */
  protected static int internalPlayVideo(final int handle_val, final int flags_val)
  {
    // Validate video handle

    synchronized (sContext) {
      // Three checks under the lock: known handle, READY_TO_PLAY status and running state; any
      // failure returns without posting UI work.
      InternalVideoRequest req = sVideoRequests.get(handle_val);

      if (req == null || req.mHandle != handle_val) {
        if (sLogging) {
          Log.w(TAG, "internalPlayVideo failed because of invalid handle = "+handle_val);
        }
        return GALROVIK_RESULT_INVALID_PARAM;
      }

      if (req.mStatus != GALROVIK_STATUS_READY_TO_PLAY) {
        if (sLogging) {
          Log.w(TAG, "internalPlayVideo failed because video wasn't actually ready to play");
        }
        return GALROVIK_RESULT_NOT_READY;
      }

      // sIsRunning starts false, so internalOnResume must have run first.
      if (!sIsRunning) {
        if (sLogging) {
          Log.w(TAG, "internalPlayVideo failed because application is not in running state");
        }
        return GALROVIK_RESULT_NOT_READY;
      }
    }

    // Returns OK at once; the dialogs, playback and STARTED event follow on the UI thread.
    sContext.runOnUiThread(new Runnable() {
      public void run() {

        int event = 0;

        synchronized (sContext) {
          // Checked again because a pause may arrive between posting and running.
          if (!sIsRunning) {
            return;
          }

          if (sLogging) {
            Log.i(TAG, "internalPlayVideo = "+handle_val);
          }

          final InternalVideoRequest req = sVideoRequests.get(handle_val);

          if (req != null && req.mHandle == handle_val) {

            // The request's player and rectangle become the globals of its kind, which
            // updateVideoSize and the media control adapter read.
            if (req.mIsLinearAd) {
              sAdMediaPlayer = req.mMP;
              sAdVideoX = req.mVideoX;
              sAdVideoY = req.mVideoY;
              sAdVideoW = req.mVideoW;
              sAdVideoH = req.mVideoH;
              sAdVideoFullscreen = req.mVideoFullscreen;
            } else {
              sMediaPlayer = req.mMP;
              sVideoX = req.mVideoX;
              sVideoY = req.mVideoY;
              sVideoW = req.mVideoW;
              sVideoH = req.mVideoH;
              sVideoFullscreen = req.mVideoFullscreen;
            }

            // Media controls and foreground are rebuilt on each play so their buttons pick up the
            // current layouts and link text; the background layer is kept if it exists.
            if (sMediaControlDialog != null) {
              sMediaControlDialog.dismiss();
              sMediaControlDialog = null;
              sExitButton = null;
              sLinkButton = null;
              sAdTimeText = null;
            }

            if (sAdForegroundDialog != null) {
              sAdForegroundDialog.dismiss();
              sAdForegroundDialog = null;
            }

            // Rebuilds whichever of the three layers are null.
            internalSetupAdView();

            if (req.mIsLinearAd) {

              // Create the actual video layer for ads

              if (sAdVideoDialog == null) {
                if (sLogging) {
                  Log.i(TAG, "Creating ad video dialog = "+handle_val);
                }
                sAdVideoDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

                sAdVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                sAdVideoDialog.setCancelable(false);
                sAdVideoDialog.getWindow().setBackgroundDrawable(null);

              }

              // A new view each play; the stop, release and completion paths remove the previous
              // one from its parent.
              sAdVideoView = new VideoView(sContext, sAdMediaPlayer);

              ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER); 

              sAdVideoDialog.addContentView(sAdVideoView, params);
              sAdVideoView.setLayoutParams(params);

              if (sAdVideoFullscreen) {
                sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                if (sAdBackgroundDialog != null) {
                  sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                }
              } else {
                sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                if (sAdBackgroundDialog != null) {
                  sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                }
              }


            } else {

              // Create the actual video layer

              if (sVideoDialog == null) {
                if (sLogging) {
                  Log.i(TAG, "Creating video dialog = "+handle_val);
                }
                sVideoDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

                sVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                sVideoDialog.setCancelable(false);
                sVideoDialog.getWindow().setBackgroundDrawable(null);

              }

              sVideoView = new VideoView(sContext, sMediaPlayer);

              ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER); 

              sVideoDialog.addContentView(sVideoView, params);
              sVideoView.setLayoutParams(params);

              if (sVideoFullscreen) {
                sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                if (sAdBackgroundDialog != null) {
                  sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                }
              } else {
                sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                if (sAdBackgroundDialog != null) {
                  sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                }
              }

            }

            // Applies the request's orientation before the layers are shown.
            req.start();

            // The background dialog exists because internalSetupAdView just ensured it; the show
            // order sets the stacking order.
            sAdBackgroundDialog.show();
            if (sVideoDialog != null) {
              sVideoDialog.show();
            }
            if (sAdVideoDialog != null) {
              sAdVideoDialog.show();
            }
            sAdForegroundDialog.show();

            sMediaControlDialog.show();  

            // Lastly start the media playback

            if (req.mIsLinearAd) {
              // Playback starts only after every layer is shown.
              sAdMediaPlayer.start();
            } else {
              sMediaPlayer.start();
            }

            if (sVideoView != null) {
              sVideoView.onMovieStarted();
            }
            if (sAdVideoView != null) {
              sAdVideoView.onMovieStarted();
            }

            // With the flag set, the exit button is shown directly, without the visibility flags,
            // and the back key's release calls on_exit_or_skip; without it the button is hidden
            // and the key listener removed.
            if ((flags_val & GALROVIK_PLAY_USE_OS_CONTROLS) != 0) {

              if (sExitButton != null) {
                sExitButton.setVisibility(View.VISIBLE);
              }

              if (sMediaControlDialog != null) {
                sMediaControlDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                      on_exit_or_skip();
                    }
                    // Consumes every key, so the back key never closes the dialog on its own.
                    return true;
                  }
                });
              }
            } else {
              if (sExitButton != null) {
                sExitButton.setVisibility(View.INVISIBLE);
              }

              if (sMediaControlDialog != null) {
                sMediaControlDialog.setOnKeyListener(null);
              }
            }

            // Marked PLAYING so status queries report it.
            req.mStatus = GALROVIK_STATUS_PLAYING;

            if (sLogging) { Log.i(TAG, "Video started playing = "+handle_val); }
            event = GALROVIK_EVENT_VIDEO_STARTED_PLAYING;
          }

          // A request released before this runnable ran leaves event at 0, and neither a layout
          // update nor an event follows.
          if (event == 0) {
            return;
          }
        }

        // Forced so the new video view is sized at once.
        updateAdLayout(true);

        post_video_event(handle_val, GALROVIK_EVENT_VIDEO_STARTED_PLAYING, isPortrait() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
      }
    });

    return GALROVIK_RESULT_OK;
  }



  /**
   * Stop playing the video previously loaded with the handle.
   *
   * @param handle_val Handle of the video to stop.
   * @return True if the handle was known, false if not.
   */
  protected static boolean
  internalStopVideo(final int handle_val)
  {
    if (sLogging) {
      Log.i(TAG, "internalStopVideo - Stopping video request "+handle_val);
    }

    // True only tells that the handle was known when called; the teardown runs later on the UI
    // thread.
    boolean ret_val = false;

    InternalVideoRequest request;
    // Lock access from other threads
    synchronized (sContext) {
      request = sVideoRequests.get(handle_val);

      if (request != null) {
        ret_val = true;
      }
    }

    // The posted event is SKIPPED with the stop position in milliseconds; the local event value
    // only decides whether it is posted.
    sContext.runOnUiThread(new Runnable() {
      public void run() {
        int event = 0;
        int time = 0;

        synchronized (sContext) {
          final InternalVideoRequest req = sVideoRequests.get(handle_val);

          if (req != null) {
            if (req.mIsLinearAd) {
              if (sAdMediaPlayer != null) {
                // Read before the player is released, while it still belongs to the playing ad.
                time = sAdMediaPlayer.getCurrentPosition();
              }

              if (sAdVideoDialog != null) {
                sAdVideoDialog.dismiss();
                sAdVideoDialog = null;
              }

              if (sAdVideoView != null) {
                sAdVideoView.onMovieFinished();
                ((ViewGroup)sAdVideoView.getParent()).removeView(sAdVideoView);
                sAdVideoView = null;

                // Release and removal happen only inside this branch, so they need the view that a
                // play attached.
                req.release();
                sVideoRequests.remove(handle_val);

                // A request that already failed is not reported again as finished.
                if (req.mErrorReported == 0) {
                  req.mStatus = GALROVIK_STATUS_FINISHED;
                  if (sLogging) { Log.i(TAG, "Video finished (from stop) = "+req.mHandle); }
                  event = GALROVIK_EVENT_VIDEO_FINISHED_PLAYING;
                }
              }
            } else {
              if (sMediaPlayer != null) {
                time = sMediaPlayer.getCurrentPosition();
              }

              if (sVideoDialog != null) {
                sVideoDialog.dismiss();
                sVideoDialog = null;
              }

              if (sVideoView != null) {
                sVideoView.onMovieFinished();
                ((ViewGroup)sVideoView.getParent()).removeView(sVideoView);
                sVideoView = null;

                req.release();
                sVideoRequests.remove(handle_val);

                if (req.mErrorReported == 0) {
                  req.mStatus = GALROVIK_STATUS_FINISHED;
                  if (sLogging) { Log.i(TAG, "Video finished (from stop) = "+req.mHandle); }
                  event = GALROVIK_EVENT_VIDEO_FINISHED_PLAYING;
                }
              }

              // Stopping content video dismisses the ad layers but keeps their references, so a
              // later play shows the same dialogs again; a linear ad stop leaves them shown.
              if (sMediaControlDialog != null) {
                sMediaControlDialog.dismiss();
              }
              if (sAdBackgroundDialog != null) {
                sAdBackgroundDialog.dismiss();
              }
              if (sAdForegroundDialog != null) {
                sAdForegroundDialog.dismiss();
              }
            }
          }
        }

        if (event != 0) {
          // Posted after leaving the lock.
          post_video_event(handle_val, GALROVIK_EVENT_VIDEO_SKIPPED, time);
        }
      }
    });

    return ret_val;
  }

  /**
   * The player paused is always sMediaPlayer, the content player; the handle only has to be known.
   */
  protected static boolean internalPauseVideo(final int handle_val)
  {
    if (sLogging) {
      Log.i(TAG, "internalPauseVideo - Pausing video request "+handle_val);
    }

    boolean ret_val = false;

    synchronized (sContext) {
      ret_val = sVideoRequests.get(handle_val) != null;
    }

    sContext.runOnUiThread(new Runnable() {
      public void run() {
        boolean notify = false;

        synchronized (sContext) {
          InternalVideoRequest req = sVideoRequests.get(handle_val);

          // An IllegalStateException from pause suppresses the PAUSED event.
          if (req != null && sMediaPlayer != null) {
            notify = true;
            try {
              sMediaPlayer.pause();
            } catch (IllegalStateException ise) {
              notify = false;
            }
          }
        }

        if (notify) {
          post_video_event(handle_val, GALROVIK_EVENT_VIDEO_PAUSED, 0);
        }
      }
    });

    return ret_val;
  }

  /**
   * Like internalPauseVideo, it acts on sMediaPlayer; RESUMED carries the current orientation
   * value.
   */
  protected static boolean internalResumeVideo(final int handle_val)
  {
    if (sLogging) {
      Log.i(TAG, "internalResumeVideo - Resuming video request "+handle_val);
    }

    boolean ret_val = false;

    synchronized (sContext) {
      ret_val = sVideoRequests.get(handle_val) != null;
    }

    sContext.runOnUiThread(new Runnable() {
      public void run() {
        boolean notify = false;

        synchronized (sContext) {
          InternalVideoRequest req = sVideoRequests.get(handle_val);

          // notify is set only after start returns, so a failed start posts no event.
          if (req != null && sMediaPlayer != null) {
            try {
              sMediaPlayer.start();
              notify = true;
            } catch (IllegalStateException ise) {
            }
          }
        }

        if (notify) {
          post_video_event(handle_val, GALROVIK_EVENT_VIDEO_RESUMED, isPortrait() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
        }
      }
    });

    return ret_val;
  }

  /**
   * Release the video corresponding to the handle and close its views and the ad layers.
   * The handle SHALL be invalid after this function has been called on it.
   *
   * @param handle_val Handle of the video to release.
   * @return True if the handle was known, false if not.
   */
  protected static boolean
  internalReleaseVideo(final int handle_val)
  {
    if (sLogging) {
      Log.i(TAG, "internalReleaseVideo - Releasing video request "+handle_val);
    }

    boolean ret_val = false;

    // The player is released under the lock right away; the views and all ad layers are torn down
    // later on the UI thread, and an unknown handle returns false without touching the UI.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(handle_val);

      if (req != null) {
        // If this request's player is the playing one, release already nulls the global view, so
        // the UI step below only dismisses the dialog for it.
        req.release();
        sVideoRequests.remove(handle_val);

        ret_val = true;
      }

      if (req == null) {
        return ret_val;
      }

      final boolean isLinearAd = req.mIsLinearAd;

      // Posted while the lock is held; the runnable takes the lock itself when it runs.
      sContext.runOnUiThread(new Runnable() {
        public void run() {

          synchronized (sContext) {
            if (isLinearAd) {
              if (sAdVideoDialog != null) {
                sAdVideoDialog.dismiss();
                sAdVideoDialog = null;
              }

              if (sAdVideoView != null) {
                sAdVideoView.onMovieFinished();
                ((ViewGroup)sAdVideoView.getParent()).removeView(sAdVideoView);
                sAdVideoView = null;
              }
            } else {
              if (sVideoDialog != null) {
                sVideoDialog.dismiss();
                sVideoDialog = null;
              }

              if (sVideoView != null) {
                sVideoView.onMovieFinished();
                ((ViewGroup)sVideoView.getParent()).removeView(sVideoView);
                sVideoView = null;
              }
            }

            // Ad layers are closed and nulled so the next play builds them again.
            if (sMediaControlDialog != null) {
              sMediaControlDialog.dismiss();
              sMediaControlDialog = null;
              sExitButton = null;
              sLinkButton = null;
              sAdTimeText = null;
            }
            if (sAdBackgroundDialog != null) {
              sAdBackgroundDialog.dismiss();
              sAdBackgroundDialog = null;
            }
            if (sAdForegroundDialog != null) {
              sAdForegroundDialog.dismiss();
              sAdForegroundDialog = null;
            }

            sAdView = null;
            sAdView2 = null;
            sTouchView = null;

          }
        }
      });
    }

    return ret_val;
  }

  /**
   * Returns the current play position of the video in msec, or 0 for an unknown handle.
   *
   * @param video_handle Handle for the video request being queried.
   */
  protected static long
  internalGetVideoPosition(final int video_handle)
  {
    // Position in milliseconds; getPosition turns player exceptions into 0.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(video_handle);

      if (video_handle != 0 && req != null && req.mHandle == video_handle) {
        return req.getPosition();
      } else {
        return 0;
      }
    }
  }

  /**
   * Returns the duration of the video in msec, or -1 for an unknown handle.
   *
   * @param video_handle Handle for the video request being queried.
   */
  protected static long
  internalGetVideoDuration(final int video_handle)
  {
    // Duration in milliseconds; getDuration turns player exceptions into -1.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(video_handle);

      if (video_handle != 0 && req != null && req.mHandle == video_handle) {
        return req.getDuration();
      } else {
        return -1;
      }
    }
  }

  /**
   * Seek the play position of the video in msec.
   *
   * @param video_handle Handle for the video request being queried.
   * @param time_msec Time in milliseconds, absolute value from start.
   */
  protected static void
  internalSetVideoPosition(final int video_handle, final long time_msec)
  {
    // Handle 0 and unknown handles are ignored without a result.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(video_handle);

      if (video_handle != 0 && req != null && req.mHandle == video_handle) {
        // The long is cast to int, so 2147483648 ms would wrap to -2147483648.
        req.setPosition(time_msec);
      }
    }
  }

  /**
   * Returns the current device music volume level, or 0 for an unknown handle.
   *
   * @param video_handle Handle for the video request being queried.
   */
  protected static int
  internalGetVideoVolume(final int video_handle)
  {
    // Returns the device's music stream volume, the same for every video; the handle only gates
    // it.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(video_handle);

      if (video_handle != 0 && req != null && req.mHandle == video_handle) {
        return req.getVolume();
      } else {
        return 0;
      }
    }
  }

  /**
   * Returns the status of a video request. See GALROVIK_STATUS_* constants.
   * Returns GALROVIK_STATUS_FAILED_TO_LOAD if the handle is unknown.
   *
   * @param video_handle Handle for the video request being queried.
   */
  protected static int
  internalGetVideoStatus(final int video_handle)
  {
    // Unknown and zero handles report FAILED_TO_LOAD.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(video_handle);

      if (video_handle != 0 && req != null && req.mHandle == video_handle) {
        return req.mStatus;
      } else {
        return GALROVIK_STATUS_FAILED_TO_LOAD;
      }
    }
  }

  /**
   * Set the orientation for a video request.
   * Applicable values are the ORIENTATION_* values.
   *
   * @param video_handle Handle for the video request.
   */
  protected static void
  internalSetOrientation(final int video_handle, final int orientation_val)
  {
    // Takes effect at the next start; a value other than 0, 1 or 2 makes start record the old
    // orientation without requesting a new one, and release still restores it.
    synchronized (sContext) {
      InternalVideoRequest req = sVideoRequests.get(video_handle);

      if (req != null) {
        req.mOrientation = orientation_val;
      }
    }
  }

  /**
   * Carries a handle and limit into a DownloadTask and forwards its callbacks to native code; it
   * is never stored in a map.
   */
  private static class InternalDownloadRequest
    implements DownloadTask.OnDownloadCompleted
  {
    public int mHandle;
    public String mURI;
    public int mMaxSize;

    public InternalDownloadRequest(String uri, int maxSize)
    {
      // Callers construct it under the sContext lock, which keeps the counter increment from
      // racing with other requests.
      mHandle = sRequestCounter++;
      mURI = uri;
      mMaxSize = maxSize;
    }

    // Callback to handle downloaded data
    @Override
    public void
    onDownloadCompleted(DownloadTask task, byte[] result)
    {
      if (sLogging) {
        Log.i(TAG, "InternalDownloadRequest.onDownloadCompleted : "+result.length);
      }
      // A false return from native code is only logged.
      if (!on_download_complete(mHandle, result)) {
        if (sLogging) {
          Log.w(TAG, "Failed to handle download result");
        }
      }
    }

    // Callback to handle download errors
    @Override
    public void
    onDownloadFailed(DownloadTask task, String error)
    {
      if (sLogging) {
        Log.i(TAG, "InternalDownloadRequest.onDownloadFailed : "+error);
      }
      if (!on_download_failed(mHandle, error)) {
        if (sLogging) {
          Log.w(TAG, "Failed to handle download error result");
        }
      }
    }

    public boolean
    execute()
    {
      if (sLogging) {
        Log.i(TAG, "InternalDownloadRequest.execute");
      }

      // Returns true without waiting for the transfer.
      DownloadTask task = new DownloadTask(sContext, this, mMaxSize);
      task.execute(mURI);

      return true;
    }
  }

  /**
   * Holds the decoded bitmap and status for one image handle; the download callbacks set both and
   * post the image events.
   */
  private static class InternalImageRequest
    implements DownloadTask.OnDownloadCompleted
  {
    public int mHandle;
    public String mURI;
    public int mStatus;
    public int mErrorReported;
    public Bitmap mBitmap;

    public InternalImageRequest(String uri)
    {
      mHandle = sRequestCounter++;
      mURI = uri;
      mErrorReported = 0;
      mStatus = GALROVIK_STATUS_PENDING;
    }

    // Callback to set up image renderer
    @Override
    public void
    onDownloadCompleted(DownloadTask task, byte[] result)
    {

      if (sLogging) {
        Log.i(TAG, "InternalImageRequest.onDownloadCompleted : "+result.length);
      }

      try {
        // inMutable exists from API 11, so older devices decode without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          BitmapFactory.Options opt = new BitmapFactory.Options();
          opt.inMutable = true;

          mBitmap = BitmapFactory.decodeByteArray(result, 0, result.length, opt);
        } else {
          mBitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
        }
        // decodeByteArray returns null for undecodable data rather than throwing; that data fails
        // as a decode exception does.
        if (mBitmap == null) {
          throw new IllegalArgumentException("Undecodable image data");
        }
        // The status is set before the event, so a status query made in response already sees
        // READY_TO_PLAY.
        mStatus = GALROVIK_STATUS_READY_TO_PLAY;
        post_image_event(mHandle, GALROVIK_EVENT_IMAGE_RECEIVED);

      } catch (Exception ex) {
        if (sLogging) {
          Log.e(TAG, "Exception " + ex);
        }

        // Decode failures take the same path as download failures, ending in FAILED_TO_LOAD and a
        // FAILED event.
        onDownloadFailed(task, ex.toString());
      }
    }

    // Callback to handle bitmap loading errors
    @Override
    public void
    onDownloadFailed(DownloadTask task, String error)
    {
      if (sLogging) {
        Log.i(TAG, "InternalImageRequest.onDownloadFailed : "+error);
      }

      // Set before the toast and event so that status queries already report the failure.
      mErrorReported = GALROVIK_RESULT_INTERNAL_ERROR;
      mStatus = GALROVIK_STATUS_FAILED_TO_LOAD;

      GalrovikSDK.showDebugToast("Image request failed to download");

      post_image_event(mHandle, GALROVIK_EVENT_IMAGE_FAILED);
    }

    public boolean
    execute()
    {
      if (sLogging) {
        Log.i(TAG, "InternalImageRequest.execute");
      }

      // Images are limited to 1024*1024*32 = 33554432 bytes.
      DownloadTask task = new DownloadTask(sContext, this, 1024*1024*32);

      task.execute(mURI);

      return true;
    }

    public boolean
    isReady()
    {
      return mBitmap != null;
    }
  }

  /**
   * Owns one MediaPlayer from construction until release; the rectangle defaults to the full
   * screen with fullscreen on, and the mPrepared, mBuffered and mReported flags decide when
   * READY_TO_PLAY is reached and RECEIVED posted.
   */
  private static class InternalVideoRequest
  {
    public int mHandle;
    public String mURI;
    public MediaPlayer mMP;
    public int mStatus;
    public int mErrorReported;
    public boolean mPrepared;
    public boolean mBuffered;
    public boolean mReported;
    public boolean mIsLinearAd;
    public int mVideoX;
    public int mVideoY;
    public int mVideoW;
    public int mVideoH;
    public boolean mVideoFullscreen;
    public int mOrientation;
    private int mPreviousOrientation;

    public InternalVideoRequest(String uri, boolean isLinearAd)
    {
      // A new player each request; it is reset and released only by release.
      mMP = new MediaPlayer();
      mHandle = sRequestCounter++;
      mURI = uri;

      mErrorReported = 0;
      mPrepared = false;
      mBuffered = false;
      mReported = false;
      mStatus = GALROVIK_STATUS_PENDING;

      mIsLinearAd = isLinearAd;

      mVideoX = 0;
      mVideoY = 0;
      // Defaults to the full screen; internalRequestVideo replaces this with the component
      // layout's rectangle.
      mVideoW = sContext.getWindowManager().getDefaultDisplay().getWidth();
      mVideoH = sContext.getWindowManager().getDefaultDisplay().getHeight();
      mVideoFullscreen = true;

      mOrientation = ORIENTATION_AUTOMATIC;
      mPreviousOrientation = -1;
    }

    public boolean isPrepared()
    {
      return mBuffered;
    }

    public boolean isBuffered()
    {
      return mBuffered;
    }

    /**
     * These accessors swallow every exception, including the NullPointerException after release,
     * and return defaults: width and height 0, duration -1, position 0.
     */
    public int getWidth()
    {
      int ret = 0;
      try {
        ret = mMP.getVideoWidth();
      } catch (Exception ex) {
      }
      return ret;
    }

    public int getHeight()
    {
      int ret = 0;
      try {
        ret = mMP.getVideoHeight();
      } catch (Exception ex) {
      }
      return ret;
    }

    public long getDuration()
    {
      long ret = -1;
      try {
        ret = mMP.getDuration();
      } catch (Exception ex) {
      }
      return ret;
    }

    public long getPosition()
    {
      long ret = 0;
      try {
        ret = mMP.getCurrentPosition();
      } catch (Exception ex) {
      }
      return ret;
    }

    /**
     * Cast to int before seeking, so values beyond the int range wrap.
     */
    public void setPosition(long pos)
    {
      try {
        mMP.seekTo((int)pos);
      } catch (Exception ex) {
      }
    }

    public int getVolume()
    {
      int ret = 0;

      try {
        // The device's music stream volume, not a per-player value.
        AudioManager audioManager = (AudioManager)sContext.getSystemService(Context.AUDIO_SERVICE);
        ret = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      } catch (Exception ex) {
      }

      return ret;
    }

    public void start()
    {
      synchronized (sContext) {
        if (mOrientation != ORIENTATION_AUTOMATIC) {
          // Records the current requested orientation so release can restore it.
          mPreviousOrientation = sContext.getRequestedOrientation();

          sContext.runOnUiThread(new Runnable() {
            public void run() {
              switch (mOrientation) {
              case ORIENTATION_PORTRAIT:
                GalrovikSDK.sContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
              case ORIENTATION_LANDSCAPE:
                GalrovikSDK.sContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
              }
            }
          });
        }
      }
    }

    /**
     * A second call skips the player part but posts the orientation restore again.
     */
    public void release()
    {
      synchronized (sContext) {
        if (mMP != null) {
          if (sMediaPlayer == mMP) {
            sMediaPlayer = null;
            sVideoView = null;
          }
          if (sAdMediaPlayer == mMP) {
            sAdMediaPlayer = null;
            sAdVideoView = null;
          }

          // Reset before release; mMP is then nulled so later accessors fall back to their
          // defaults.
          mMP.reset();
          mMP.release();
          mMP = null;
        }

        // Restores the orientation recorded by start; without a start the recorded value is the -1
        // set in the constructor.
        if (mOrientation != ORIENTATION_AUTOMATIC) {
          sContext.runOnUiThread(new Runnable() {
            public void run() {
              GalrovikSDK.sContext.setRequestedOrientation(mPreviousOrientation);
            }
          });
        }
      }
    }

    /**
     * Installs the prepared, buffering, completion and error listeners, then sets the data source
     * and starts asynchronous preparation; a URI starting with "http" (which includes https)
     * becomes ready after buffering, any other after preparation.
     */
    public boolean prepareVideo()
    {
      mStatus = GALROVIK_STATUS_PENDING;

      // For local media the first onPrepared marks READY_TO_PLAY and posts RECEIVED.
      mMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaplayer) {
          boolean report = true;
          if (sLogging) {
            Log.i(TAG, "InternalVideoRequest.prepareVideo.onPrepared");
          }

          synchronized (sContext) {
            mPrepared = true;

            // Local media is ready right away, streamed media waits for buffering
            if (!mURI.startsWith("http")) {
              // start then pause right away; an IllegalStateException from either is ignored and
              // the video still counts as ready.
              try {
                mediaplayer.start();
                mediaplayer.pause();
              } catch (IllegalStateException se) {
              }
              mBuffered = true;

              mReported = true;
              mStatus = GALROVIK_STATUS_READY_TO_PLAY;

              if (sLogging) {
                Log.i(TAG, "Video received and ready to play = "+mHandle);
              }
            } else {
              report = false;
            }
          }

          if (report) {
            post_video_event(mHandle, GALROVIK_EVENT_VIDEO_RECEIVED, 0);
          }
        }
      });

      // Streamed media takes two updates: one of at least 90 percent after preparation marks it
      // buffered, then a later update of exactly 100 marks it ready; updates of 50, 92 and 100
      // post RECEIVED only at 100.
      mMP.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
          boolean report = true;

          synchronized (sContext) {
            // mPrepared is required, so updates arriving before onPrepared do nothing.
            if (percent >= 90 && !mBuffered && mPrepared) {
              try {
                mediaplayer.start();
                mediaplayer.pause();
              } catch (IllegalStateException se) {
              }
              // Pretend we are done
              mBuffered = true;
              report = false;
            } else if (!mReported && mBuffered && mPrepared && percent == 100) {
              mReported = true;

              mStatus = GALROVIK_STATUS_READY_TO_PLAY;

              if (sLogging) {
                Log.i(TAG, "Video received and ready to play = "+mHandle);
              }
            } else {
              report = false;
            }
          }

          if (report) {
            post_video_event(mHandle, GALROVIK_EVENT_VIDEO_RECEIVED, 0);
          }
        }
      });

      // Tears down the view of this request's kind and posts FINISHED with the duration; the
      // request stays in the map and keeps its player until released.
      mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaplayer) {
          if (sLogging) {
            Log.i(TAG, "onCompletion error:"+(mErrorReported != 0 ? "YES" : "NO"));
          }

          // Works on the global player and view of this request's kind, which internalPlayVideo
          // set from the playing request.
          sContext.runOnUiThread(new Runnable() {
            boolean report = false;
            int time = 0;

            public void run() {
              synchronized (sContext) {
                if (mIsLinearAd) {
                  if (sAdMediaPlayer != null) {
                    time = sAdMediaPlayer.getDuration();
                  }

                  if (sAdVideoDialog != null) {
                    sAdVideoDialog.dismiss();
                    sAdVideoDialog = null;
                  }

                  if (sAdVideoView != null) {
                    sAdVideoView.onMovieFinished();
                    ((ViewGroup)sAdVideoView.getParent()).removeView(sAdVideoView);
                    sAdVideoView = null;

                    // After an error no FINISHED event follows, but the dialog and view are still
                    // removed.
                    if (mErrorReported == 0) {
                      mStatus = GALROVIK_STATUS_FINISHED;
                      report = true;

                      if (sLogging) { Log.i(TAG, "Video finished playing = "+mHandle); }
                    }
                  }
                } else {
                  if (sMediaPlayer != null) {
                    time = sMediaPlayer.getDuration();
                  }

                  if (sVideoDialog != null) {
                    sVideoDialog.dismiss();
                    sVideoDialog = null;
                  }

                  if (sVideoView != null) {
                    sVideoView.onMovieFinished();
                    ((ViewGroup)sVideoView.getParent()).removeView(sVideoView);
                    sVideoView = null;

                    if (mErrorReported == 0) {
                      mStatus = GALROVIK_STATUS_FINISHED;
                      report = true;

                      if (sLogging) { Log.i(TAG, "Video finished playing = "+mHandle); }
                    }
                  }
                }
              }

              if (report) {
                post_video_event(mHandle, GALROVIK_EVENT_VIDEO_FINISHED_PLAYING, time);
              }
            }
          });
        }
      });

      // Marks the request failed and posts FAILED with value 0.
      mMP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
          synchronized (sContext) {
            if (sLogging) {
              Log.i(TAG, "onError: '"+what+"'");
            }
            mErrorReported = GALROVIK_RESULT_INTERNAL_ERROR;
            mStatus = GALROVIK_STATUS_FAILED_TO_LOAD;

            GalrovikSDK.showDebugToast("Video failed to play = "+mHandle);
          }

          post_video_event(mHandle, GALROVIK_EVENT_VIDEO_FAILED, 0);

          // Returning false makes MediaPlayer also call the completion listener, which then tears
          // down the views without a FINISHED event.
          return false;
        }
      });
 
      // The lock keeps release from nulling mMP while the source is being set.
      try {
        synchronized(sContext) {
          if(mMP != null) {
            mMP.reset();

            // "content://" URIs name a bundled asset after the package name
            if (mURI.startsWith("content://")) {
              String assetname = mURI.substring(11+getPackageName().length());
              Log.e(TAG, "Asset uri: " + assetname);

              // openFd throws an IOException for a missing or compressed asset, which makes this
              // method return false.
              AssetFileDescriptor afd = sContext.getAssets().openFd(assetname);
              mMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
              afd.close();
            } else {
              mMP.setDataSource(mURI);
            }
            // Returns before preparation ends; only IOException becomes false, and other
            // exceptions from setDataSource propagate to the caller.
            mMP.prepareAsync();
          } 
        }
        return true;
      } catch (IOException e) {
        if (sLogging) { Log.e(TAG, "IOException " + e); }
        return false;
      }
    }

    /**
     * false means the data source could not be set up; readiness is reported later through the
     * listeners.
     */
    public boolean execute()
    {
      if (sLogging) {
        Log.i(TAG, "InternalVideoRequest.execute");
      }

      if (!prepareVideo()) {
        return false;
      }

      return true;
    }
  };
};
