// Stand-in for ExoPlayer r1's ExoPlaybackException (com.google.android.exoplayer), which is not
// served; written from the app's callers.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
