/*
 * Listens for headset plug broadcasts on an activity and passes the plug state to a
 * VolumeController. register adds this receiver with a filter for that one action, and unregister
 * removes it. Both print and swallow any exception, so unregistering before registering only logs
 * a trace.
 */
package com.king.galrovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Keep;

@Keep
public class BroadcastManager extends BroadcastReceiver {
    private Activity mActivity = null;
    private VolumeController mVolumeController = null;

    public BroadcastManager( Activity activity, VolumeController volumeController) {
        mActivity = activity;
        mVolumeController = volumeController;
    }

    public void register()
    {
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(Intent.ACTION_HEADSET_PLUG);

            mActivity.registerReceiver(this,filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister()
    {
        try {
            mActivity.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if(action.equals(Intent.ACTION_HEADSET_PLUG)){
            // The extra is -1 when the broadcast carries no state, and that -1 is forwarded
            // unchanged.
            int state = intent.getIntExtra("state", -1);
            mVolumeController.audioRouteChanged(state);
        }
    }
}
