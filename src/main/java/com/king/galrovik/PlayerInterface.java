/*
 * Callbacks a player sends to its UI: connection with a PlayerControl, seek and length, size,
 * buffering, play state, visibility, taps and per-component layout changes.
 */
package com.king.galrovik;

import androidx.annotation.Keep;

@Keep
public interface PlayerInterface {
    void onConnected(PlayerControl playerControl);
    void onDisconnected();

    void onSeek(int time);

    void onVideoLengthChanged(int length);
    void onSizeChanged(int width, int height);
    void onBufferingStart();
    void onBufferingUpdate(int percentage);
    void onBufferingEnd();

    void onPlay();
    void onStop();
    void onPause();

    void onUiVisibilityChanged(boolean visible);

    void onVideoTapped();
    void onUiLayoutChanged(int id,String filepath,boolean visible);
    void onUiLayoutReset();
}
