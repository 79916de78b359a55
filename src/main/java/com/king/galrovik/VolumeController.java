/*
 * Tracks the music stream's volume and the headset route, and reports changes to native code under
 * the handle given at construction. start makes the activity's volume keys control the music
 * stream and remembers the previous stream for stop to restore. update and audioRouteChanged
 * report only when the value differs from the last one seen.
 */
package com.king.galrovik;

import android.app.Activity;
import android.media.AudioManager;

import androidx.annotation.Keep;

@Keep
public class VolumeController {
    private AudioManager mAudioManager = null;
    /**
     * The stream that stop restores; start overwrites it, so stop restores what was active when
     * start was last called.
     */
    private int mPrevAudioStreamType = 0;
    private final int mAudioStreamType;
    private final int mMaxVolume;
    /**
     * Last volume seen; seeded in the constructor, so an unchanged volume is never reported.
     */
    private int mCurrentVolume = 0;
    private final long mNativeGalrovikInstance;
    private static final int AUDIO_ROUTE_STATE_HEADSET_PLUGGED = 1;
    private static final int AUDIO_ROUTE_STATE_HEADSET_UNPLUGGED = 0;
    /**
     * Starts at -1, which matches neither state, so the first call always reports.
     */
    private int mAudioRouteLastState = -1;

    public VolumeController(Activity context, AudioManager audiomanager, long instance) {

        mAudioManager = audiomanager;
        mNativeGalrovikInstance = instance;
        mAudioStreamType = AudioManager.STREAM_MUSIC;
        mPrevAudioStreamType = context.getVolumeControlStream();

        mMaxVolume = mAudioManager.getStreamMaxVolume(mAudioStreamType);
        mCurrentVolume = mAudioManager.getStreamVolume(mAudioStreamType);
    }

    public void start(Activity context) {

        if(context != null)
        {
            mPrevAudioStreamType = context.getVolumeControlStream();
            context.setVolumeControlStream(mAudioStreamType);
        }
    }

    public void stop(Activity context) {

        if(context != null)
        {
            context.setVolumeControlStream(mPrevAudioStreamType);
        }
    }

    public void update() {
        int currentvolume = mAudioManager.getStreamVolume(mAudioStreamType);

        if(currentvolume != mCurrentVolume) {
            mCurrentVolume = currentvolume;

            // The volume is scaled to a percentage and truncated: max 15 and volume 7 give 0.4667
            // × 100 = 46.67, reported as 46.
            int percent = (int)(((float)mCurrentVolume/mMaxVolume)*100);
            onVolumeChanged(mNativeGalrovikInstance, percent);
        }
    }

    public void audioRouteChanged(int state) {

        if(mAudioRouteLastState != state) {

            mAudioRouteLastState = state;

            // Any state other than 0 or 1 is stored but not reported.
            switch (state) {
                case AUDIO_ROUTE_STATE_HEADSET_PLUGGED: {
                    // The native flag means unplugged, so a plugged headset reports false.
                    onAudioRouteChanged(mNativeGalrovikInstance, false);
                    break;
                }

                case AUDIO_ROUTE_STATE_HEADSET_UNPLUGGED: {
                    onAudioRouteChanged(mNativeGalrovikInstance, true);
                    break;
                }
            }
        }
    }

    private native void onVolumeChanged(long instance, int percent);
    private native void onAudioRouteChanged(long instance, boolean unplugged);
}
