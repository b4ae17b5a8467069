// Stand-in for ExoPlayer 2, which no registry here serves: only the members the app calls.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.Player;

/** Loads the ads that an AdsMediaSource puts around its content. */
public interface AdsLoader {
    void setPlayer(Player player);

    void release();

    /** The view that ads are shown in. */
    interface AdViewProvider {
    }
}
