package com.king.galrovik;

import androidx.annotation.Keep;

/**
 * A media item the player can show as a decor over the video.
 */
@Keep
public interface MediaItem {
    void play();

    void pause();

    void stop(int flags);

    void click(int flags);
}
