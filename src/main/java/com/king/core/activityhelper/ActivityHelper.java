package com.king.core.activityhelper;

import android.app.Activity;

import androidx.annotation.Keep;

/**
 * Holds the app's current activity for classes the engine creates without one.
 */
@Keep
public class ActivityHelper {
    private static final ActivityHelper sInstance = new ActivityHelper();
    /**
     * Null until an activity calls setActivity. A later activity replaces the earlier one.
     */
    private Activity mActivity;

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
