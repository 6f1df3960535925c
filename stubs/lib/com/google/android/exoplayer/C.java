// Stand-in for ExoPlayer r1's C constants (com.google.android.exoplayer), which is not served;
// written from the app's callers.
package com.google.android.exoplayer;

public final class C {
    public static final int SAMPLE_FLAG_SYNC = 1;
    public static final int SAMPLE_FLAG_DECODE_ONLY = 0x8000000;
}
