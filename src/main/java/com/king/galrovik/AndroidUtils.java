package com.king.galrovik;

import android.app.Activity;
import android.app.FragmentManager;

import androidx.annotation.Keep;

@Keep
public class AndroidUtils {
    /**
     * Pops the activity's fragment back stack down to its root, the state before the first entry
     * was added.
     */
    public static void fragmentPopToRoot(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // An empty back stack has no entry 0 to look up.
        if (manager.getBackStackEntryCount() > 0) {
            // POP_BACK_STACK_INCLUSIVE pops entry 0 as well, leaving the stack empty.
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
