// Stand-in for ExoPlayer 2, which no registry here serves: only the members the app calls.
package com.google.android.exoplayer2;

import java.io.IOException;

/** The stream could not be opened. */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
