package com.king.galrovik;

import androidx.annotation.Keep;

/**
 * The playback commands the player UIs and the web dialog send back to the player.
 */
@Keep
public interface PlayerControl {
    void play(boolean creating);

    void pause(boolean creating);

    void stop(int reason);

    void seekTo(int time);

    void click(int clickType);
}
