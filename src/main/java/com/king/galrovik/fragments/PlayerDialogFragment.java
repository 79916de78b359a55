/*
 * Shows a shared Player's view in a full-screen dialog fragment that can't be cancelled, and ties
 * volume handling to the fragment's start and stop. newInstance puts the player and a new
 * VolumeController in static fields. addDialogFragment then swaps out any fragment under the same
 * tag and pushes this one onto the back stack. onCreateView hands back the caller's root view and
 * adds a back stack listener that brings the player to the foreground when this fragment's entry
 * is on top and visible, and sends it to the background otherwise. newInstance must run before
 * onStart, which uses mPlayer and mVolumeController.
 */
package com.king.galrovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.king.galrovik.BroadcastManager;
import com.king.galrovik.Player;
import com.king.galrovik.R;
import com.king.galrovik.VolumeController;

@Keep
public class PlayerDialogFragment extends DialogFragment {

  /**
   * Names both the fragment and its back stack entry; onBackStackChanged compares the top entry's
   * name with it.
   */
  public static final String mTag = "galrovik_player";
  /**
   * These fields are static, so each newInstance call replaces the player and controller that
   * every instance sees.
   */
  private static Player mPlayer = null;
  private static VolumeController mVolumeController = null;

  /**
   * Serializes update against onStart and onStop, which create and tear down the broadcast manager
   * and start or stop the controller.
   */
  private Object mLock = new Object();
  private FrameLayout mRoot = null;
  private BroadcastManager mBroadcastManager = null;
  /**
   * Filled in onStart and written back in onStop; it stays 0 until onStart runs.
   */
  private int mWindowFlags = 0;

  public static PlayerDialogFragment newInstance(Player player, Activity activity, FrameLayout root) {
    PlayerDialogFragment f = new PlayerDialogFragment();
    mPlayer = player;
    f.mRoot = root;

    // Built from the activity's audio service and the player's native instance.
    mVolumeController = new VolumeController(activity, (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE), mPlayer.getNativeInstance());
    return f;
  }

  public void addDialogFragment(Activity activity) {
    Fragment playerFragment = null;
    try {
      playerFragment = activity.getFragmentManager().findFragmentByTag(mTag);
    } catch (NullPointerException ex) {
      // A failed lookup is ignored
    }
    // The fragment found under the tag is removed in its own transaction, so this fragment takes
    // its place.
    if (playerFragment != null) {
      FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
      ft.remove(playerFragment).commitAllowingStateLoss();
    }
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    // commitAllowingStateLoss lets the add go through even after the activity has saved its state.
    ft.add(this, mTag).addToBackStack(mTag).commitAllowingStateLoss();
  }

  public void update() {
    synchronized (mLock) {
      mVolumeController.update();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Back presses don't dismiss the dialog, and the retained instance keeps its fields when the
    // activity is recreated.
    setCancelable(false);
    setRetainInstance(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    dialog.getWindow().getAttributes().windowAnimations = R.style.VideoDialogNoAnimation;

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new listener is added each time a view is created, and it runs on every back stack change.
    getActivity().getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

      @Override
      public void onBackStackChanged() {
        Activity activity = PlayerDialogFragment.this.getActivity();
        if (activity == null) {  // Fragment detached
          return;
        }

        FragmentManager manager = activity.getFragmentManager();
        // Acts only when there is a player and at least one entry; with three entries the top one
        // is at index 2.
        if (mPlayer != null && manager != null && manager.getBackStackEntryCount() > 0) {
          FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);

          if (mTag.equals(entry.getName())) {
            Fragment currentFragment = manager.findFragmentByTag(mTag);

            if (currentFragment != null && currentFragment.isVisible()) {
              // Resume play
              mPlayer.setForeground(true);
            }
          } else {
            // Pause play if we navigated to a different fragment
            mPlayer.setForeground(false);
          }
        }
      }
    });

    // The caller's root is used instead of an inflated layout, which is why onDestroyView detaches
    // it from its parent.
    return mRoot;
  }

  @Override
  public void onDestroyView() {
    // For a retained dialog, clearing the dismiss message keeps view destruction from dismissing
    // the dialog.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    removeParentView(mRoot);
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    synchronized (mLock) {
      mBroadcastManager = new BroadcastManager(getActivity(), mVolumeController);
      mBroadcastManager.register();
      mVolumeController.start(getActivity());
    }

    super.onStart();

    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        WindowManager.LayoutParams lp = window.getAttributes();
        // Remember the original flags so onStop can restore them
        mWindowFlags = lp.flags;
        // Drops the dim, then adds full-screen and not-touch-modal, so touches outside the window
        // go to windows behind it.
        lp.flags = (lp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND) | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(lp);
      }
    }

    //remove this?
    mPlayer.resize(this);
  }

  @Override
  public void onStop() {
    final WindowManager.LayoutParams lp;

    super.onStop();

    // Mirrors onStart: the manager is unregistered and nulled, and the controller is stopped,
    // before the saved flags are restored.
    synchronized (mLock) {
      mBroadcastManager.unregister();
      mBroadcastManager = null;
      mVolumeController.stop(getActivity());
    }

    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        lp = window.getAttributes();
        lp.flags = mWindowFlags;
        window.setAttributes(lp);
      }
    }
  }

  private void removeParentView(View v) {
    // The parent is null when the view was never attached, and then nothing is removed.
    ViewGroup parent = (ViewGroup) v.getParent();
    if (parent != null) {
      parent.removeView(v);
    }
  }
}
