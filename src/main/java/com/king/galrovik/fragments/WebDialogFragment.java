/*
 * Shows a URL in a WebView inside a full-screen dialog fragment that can't be cancelled, with a
 * title bar, a loading indicator, a close button and a share button. newInstance puts the URL and
 * window size in the arguments. addDialogFragment swaps out any fragment under the same tag and
 * pushes this one onto the back stack. onCreateView inflates the layout and restores the saved UI
 * state, then either loads the URL or restores the WebView. It also attaches clients that feed the
 * title, the progress and the WebState value, which setState turns into view visibility.
 * onSaveInstanceState writes the state number, plus the titles or the progress, and the WebView's
 * own state; restoreState and setupInternalWebClient read these back.
 */
package com.king.galrovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.king.galrovik.AndroidUtils;
import com.king.galrovik.PlayerControl;
import com.king.galrovik.R;
import com.king.galrovik.StringUtils;
import com.king.galrovik.ViewCloseType;

@Keep
public class WebDialogFragment extends DialogFragment {

  /**
   * Names both the fragment and its back stack entry.
   */
  private static final String mTag = "galrovik_web_view";

  private PlayerControl mPlayerControl = null;
  private WebView mWebView = null;
  private TextView mLoadingText = null;
  private ProgressBar mProgressBar = null;
  private LinearLayout mTitleLayout = null;
  private TextView mTitleTop = null;
  private TextView mTitleBottom = null;
  private ImageView mShareButton = null;
  /**
   * Picks what the left button does: pop one entry, or stop the player control and pop back to the
   * root.
   */
  private ViewCloseType mCloseType;

  /**
   * Changed by setState from the web client callbacks, and by restoreState from the saved bundle.
   */
  private WebState mState = WebState.WEB_STATE_NOT_STARTED;

  /**
   * STATE, PROGRESS and the title keys go in the saved instance bundle; URL, WIDTH and HEIGHT go
   * in the arguments.
   */
  private static final String CONSTANT_STATE = "STATE";
  private static final String CONSTANT_PROGRESS = "PROGRESS";
  private static final String CONSTANT_TITLE_TOP = "TOP_TITLE";
  private static final String CONSTANT_TITLE_BOTTOM = "BOTTOM_TITLE";
  private static final String CONSTANT_URL = "URL";
  private static final String CONSTANT_WIDTH = "WIDTH";
  private static final String CONSTANT_HEIGHT = "HEIGHT";

  public static WebDialogFragment newInstance(PlayerControl playerControl, ViewCloseType closeType, String url, int width, int height) {
    WebDialogFragment f = new WebDialogFragment();
    // The player control and close type are kept only as fields, not in the arguments bundle.
    f.mPlayerControl = playerControl;
    f.mCloseType = closeType;

    Bundle args = new Bundle();
    args.putString(CONSTANT_URL, url);
    args.putInt(CONSTANT_WIDTH, width);
    args.putInt(CONSTANT_HEIGHT, height);
    f.setArguments(args);

    return f;
  }

  public void addDialogFragment(Activity activity) {
    Fragment webViewFragment = activity.getFragmentManager().findFragmentByTag(mTag);

    if (webViewFragment != null) {
      FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
      // Unlike the player dialog, plain commit is used here for both the remove and the add.
      ft.remove(webViewFragment).commit();
    }

    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    ft.add(this, mTag).addToBackStack(mTag).commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Back presses don't dismiss the dialog, and the retained instance keeps mPlayerControl and
    // mCloseType when the activity is recreated.
    setCancelable(false);
    setRetainInstance(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.galrovik_web_view, container, false);
    mWebView = v.findViewById(R.id.wb_webview);
    mLoadingText = v.findViewById(R.id.tw_loading);
    mProgressBar = v.findViewById(R.id.pg_loading);
    mTitleLayout = v.findViewById(R.id.ll_title);
    mTitleTop = v.findViewById(R.id.tw_title_top);
    mTitleBottom = v.findViewById(R.id.tw_title_bot);
    mShareButton = v.findViewById(R.id.img_right_button);

    // getDialog returns null when the fragment isn't shown as a dialog, so the title feature is
    // requested only when there is one.
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    // Runs before the clients are set; a restored view gets new clients, as its WebView is new.
    restoreState(savedInstanceState);

    // Must follow the view lookups above, since the clients and setState use those fields.
    setupInternalWebClient(savedInstanceState);
    setupClickEventForButtons(v);

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    Dialog dialog = getDialog();
    if (dialog != null) {
      // TODO: set border instead of full-screen?
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Width and height go straight from the arguments to setLayout, so they can be pixel sizes
      // or the LayoutParams size constants.
      dialog.getWindow().setLayout(getArguments().getInt(CONSTANT_WIDTH), getArguments().getInt(CONSTANT_HEIGHT));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored as the enum's number; for example, a page that is still loading saves 1.
    outState.putInt(CONSTANT_STATE, mState.state());

    // Only the complete and loading states save extra values; the error and not-started states
    // save only their number.
    switch (mState) {
      case WEB_STATE_COMPLETE:
        outState.putString(CONSTANT_TITLE_TOP, mTitleTop.getText().toString());
        outState.putString(CONSTANT_TITLE_BOTTOM, mTitleBottom.getText().toString());
        break;
      case WEB_STATE_LOADING:
        outState.putInt(CONSTANT_PROGRESS, mProgressBar.getProgress());
        break;
    }

    // Saves the WebView's history so setupInternalWebClient can restore it without reloading the
    // URL.
    mWebView.saveState(outState);
  }

  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }

  private void setupInternalWebClient(Bundle savedInstanceState) {
    // On a fresh start the argument URL is loaded; otherwise the saved WebView state is restored.
    if (savedInstanceState == null) {
      mWebView.loadUrl(getArguments().getString(CONSTANT_URL));
    } else {
      mWebView.restoreState(savedInstanceState);
    }
    mWebView.setWebChromeClient(new InternalWebChromeClient());
    mWebView.setWebViewClient(new InternalWebViewClient());

    // Hardware-accelerate both the dialog window and the WebView
    getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // JavaScript and DOM storage are turned on for every page this WebView shows.
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setDomStorageEnabled(true);
  }

  private class InternalWebChromeClient extends WebChromeClient {

    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
      // The top line is built from the page title with StringUtils and the characters "–\n-|.";
      // the bottom line is built from the current URL with "://" and "/#?".
      if (mTitleTop != null) {
        mTitleTop.setText(StringUtils.fromFirstOccurenceOfAny(title, "–\n-|.").trim());
      }
      if (mTitleBottom != null) {
        mTitleBottom.setText(StringUtils.toFirstOccurenceOfAny(StringUtils.fromFirstOccurenceOf(view.getUrl(), "://"), "/#?").trim());
      }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      if (mProgressBar != null) {
        // The WebView reports progress from 0 to 100, which goes straight into the bar.
        mProgressBar.setProgress(newProgress);
      }
    }

  }

  private class InternalWebViewClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Marks the error so that onPageFinished leaves it in place instead of switching to
      // complete.
      setState(WebState.WEB_STATE_ERROR);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Each new page resets the bar to 0 before the loading views are shown.
      mProgressBar.setProgress(0);
      setState(WebState.WEB_STATE_LOADING);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // A failed page stays in the error state until the next onPageStarted sets loading.
      if (mState != WebState.WEB_STATE_ERROR) {
        setState(WebState.WEB_STATE_COMPLETE);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Let the WebView load every URL itself
      return false;
    }
  }

  private void setupClickEventForButtons(View v) {
    v.findViewById(R.id.img_left_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Close types other than these two do nothing on a click.
        if (mCloseType == ViewCloseType.CLOSE_CURRENT) {
          getActivity().getFragmentManager().popBackStack();
        } else if (mCloseType == ViewCloseType.CLOSE_ALL) {
          // Calls stop(4) on the player control, then AndroidUtils pops the activity's fragments
          // back to its root.
          mPlayerControl.stop(4);
          AndroidUtils.fragmentPopToRoot(getActivity());
        }
      }
    });

    mShareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.web_dialog_share_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getArguments().getString(CONSTANT_URL));

        Intent shareChooseIntent = Intent.createChooser(shareIntent, getString(R.string.web_dialog_share_title));
        // The chooser starts only if some activity can handle the plain text send intent;
        // otherwise the click does nothing.
        if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
          startActivity(shareChooseIntent);
        }
      }
    });
  }

  private void setState(WebState state) {
    mState = state;
    // Complete shows the titles and enables the share button. Loading shows the progress and dims
    // the button to half alpha while disabling it. Error hides all three views and leaves the
    // button as it was. Not started changes nothing.
    switch (mState) {
      case WEB_STATE_COMPLETE:
        mProgressBar.setVisibility(View.INVISIBLE);
        mLoadingText.setVisibility(View.INVISIBLE);
        mTitleLayout.setVisibility(View.VISIBLE);
        mShareButton.setAlpha(1.0f);
        mShareButton.setEnabled(true);
        break;
      case WEB_STATE_LOADING:
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mTitleLayout.setVisibility(View.INVISIBLE);
        mShareButton.setAlpha(0.5f);
        mShareButton.setEnabled(false);
        break;
      case WEB_STATE_ERROR:
        mTitleLayout.setVisibility(View.INVISIBLE);
        mLoadingText.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        break;
    }
  }

  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Any other number leaves mState as it is, and setState below applies it again; for not
      // started, no case in its switch matches.
      int state = savedInstanceState.getInt(CONSTANT_STATE);
      if (state == WebState.WEB_STATE_COMPLETE.state()) {
        mState = WebState.WEB_STATE_COMPLETE;
        mTitleTop.setText(savedInstanceState.getString(CONSTANT_TITLE_TOP));
        mTitleBottom.setText(savedInstanceState.getString(CONSTANT_TITLE_BOTTOM));
      } else if (state == WebState.WEB_STATE_LOADING.state()) {
        mState = WebState.WEB_STATE_LOADING;
        mProgressBar.setProgress(savedInstanceState.getInt(CONSTANT_PROGRESS));
      }

      setState(mState);
    }
  }

  /**
   * The numbers are what onSaveInstanceState stores and what restoreState compares against.
   */
  private enum WebState {
    WEB_STATE_NOT_STARTED(-1),
    WEB_STATE_COMPLETE(0),
    WEB_STATE_LOADING(1),
    WEB_STATE_ERROR(2);

    private int state;

    WebState(int state) {
      this.state = state;
    }

    public int state() {
      return this.state;
    }
  }

}
