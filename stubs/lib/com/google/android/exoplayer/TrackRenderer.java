// Stand-in for ExoPlayer r1's TrackRenderer (com.google.android.exoplayer), which is not served;
// only the constants the app's sample sources answer with.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
    public static final long UNKNOWN_TIME_US = -1;
}
