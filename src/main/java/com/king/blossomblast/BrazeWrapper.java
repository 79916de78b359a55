/*
 * Keeps a persisted on/off switch for Braze in the activity's private preferences and uses it to
 * gate calls into the Braze singleton. The switch is read once in the constructor into
 * mIsBrazeEnabledDuringThisBoot. Writes through setBrazeEnabledPersistentFlag therefore only
 * change behaviour for an instance built later, such as on the next launch. Custom events and
 * user-id changes reach Braze only when that cached value is true.
 */
package com.king.blossomblast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;

import com.braze.Braze;
import com.braze.models.outgoing.BrazeProperties;

@Keep
public class BrazeWrapper
{
    public static boolean IsBrazeEnabledOnNextBoot(Activity activity)
    {
        // Returns false when the key has never been written, so Braze stays off until something
        // stores true.
        return activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(ENABLE_BRAZE_SETTING, false);
    }

    private BrazeWrapper(BlossomActivity mainActivity)
    {
        mMainActivity = mainActivity;
        mIsBrazeEnabledDuringThisBoot = IsBrazeEnabledOnNextBoot(mainActivity);
    }

    private void setBrazeEnabledPersistentFlag(boolean enabled)
    {
        SharedPreferences prefs = mMainActivity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(ENABLE_BRAZE_SETTING, enabled);
        // commit writes synchronously; the cached mIsBrazeEnabledDuringThisBoot is left untouched,
        // so this instance keeps its start-up value.
        editor.commit();

        if (enabled)
        {
            Log.i("BrazeSDK", "Updating SDK Killswitch to Braze enabled");
        }
        else
        {
            Log.i("BrazeSDK", "Updating SDK Killswitch to Braze disabled");
        }
    }

    private void triggerCustomEvent(String eventName, String[] params, String[] values)
    {
        BrazeProperties properties = new BrazeProperties();

        // Pairs params and values by index and stops at the shorter array; with 3 params and 2
        // values only the first two pairs are added, and a pair holding a null is skipped.
        for (int index = 0; index < params.length && index < values.length; index++)
        {
            String param = params[index];
            String value = values[index];

            if (param != null && value != null)
            {
                properties.addProperty(param, value);
            }
        }
        // When Braze was off at construction, the event is dropped after the properties are built.
        if (mIsBrazeEnabledDuringThisBoot)
        {
            Braze.getInstance(mMainActivity).logCustomEvent(eventName, properties);
        }
    }

    private void setExternalUserId(String userId)
    {
        if (mIsBrazeEnabledDuringThisBoot)
        {
            Braze.getInstance(mMainActivity).changeUser(userId);
        }
    }

    private final BlossomActivity mMainActivity;
    private boolean mIsBrazeEnabledDuringThisBoot;

    private final static String ENABLE_BRAZE_SETTING = "enable_braze";
}
