// Stand-in for ExoPlayer 2, which no registry here serves: only the members the app calls.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** A source of media that the player opens before it reports itself ready. */
public interface MediaSource {
    /** Opens the media and reads its first bytes; throws when it can't be had. */
    void prepareSource() throws IOException;
}
