/*
 * Wraps a native MP4 sample extractor opened on a shared Mp4Jni file handle and turns each native
 * sample map into an Mp4Sample with rational times. The constructor increments the owner's
 * refCount and reads per-track timescales from the moov map. readSample divides the native tick
 * values by the timescale of the sample's track. release decrements both counts, closing the
 * extractor handle and then, when its count reaches zero, the file handle.
 */
package com.dallania.media.format.mp4;

import app.media.mp4.Mp4Sample;
import app.media.mp4.SampleOutput;
import rational.Fraction;

import java.util.List;
import java.util.TreeMap;

public class Mp4ExtractorJni implements SampleOutput {
	
	static {
    	System.loadLibrary("mp4-jni");
    }
	public Object extractorHandle;
	public Mp4Jni jni;
	public int refCount;
	public long[] timescales;
	
	@Override
	public void release() {
		// The count starts at 1, so a single release closes the extractor unless the public
		// refCount was raised elsewhere.
		refCount--;
		if (refCount <= 0) {
			CloseExtractorNative(this.extractorHandle);
			// Release the shared file handle once no extractor uses it
			Mp4Jni owner = this.jni;
			// Undoes the increment made in the constructor; the file handle closes only after its
			// last holder releases it.
			owner.refCount--;
			if (owner.refCount <= 0) {
				owner.CloseNative(owner.nativeHandle);
				owner.nativeHandle = null;
			}
			this.extractorHandle = null;
		}
	}
	public Mp4ExtractorJni(Mp4Jni jniToUse) {
		this.jni = jniToUse;
		this.jni.refCount++;
		refCount = 1;
		this.extractorHandle = OpenExtractorNative(this.jni.nativeHandle);
		TreeMap<?, ?> moov = jni.getMoov();
        @SuppressWarnings("unchecked")
		List<TreeMap<?, ?>> tracks = (List<TreeMap<?, ?>>) moov.get("tracks");
        
        // Size arrays
        int trackCount = tracks.size();
        
        timescales = new long[trackCount];
        
        for (int i = 0; i < trackCount; i++) {
        	TreeMap<?, ?> track = tracks.get(i);
            // Timescales are indexed by track position, matching the native "index" value that
            // readSample looks up.
            timescales[i] = (long) track.get("timescale");
        }
		
	}
	@Override
	public Mp4Sample readSample(boolean reverse) {
        // native code
        TreeMap<?, ?> nativeSample = NextNative(this.extractorHandle, reverse);
        // A null map from native code yields null with no sample built.
        if (nativeSample == null) {
        	return null;
        }

        long dts = (long) nativeSample.get("dts");
        long ctsOffset = (long) nativeSample.get("ctsoffset");
        long offset = (long) nativeSample.get("offset");
        long size = (long) nativeSample.get("size");
        	
        int seekable = (int) nativeSample.get("seekable");
        long duration = (long) nativeSample.get("duration");
        int trackIndex = (int) nativeSample.get("index");

        Mp4Sample result = new Mp4Sample();
        
        // Times are ticks over the track timescale: dts 3000 and ctsoffset 1000 at 90000 give
        // presentation 4000/90000 and decode 3000/90000.
        result.presentationTime = new Fraction(dts + ctsOffset, (int)timescales[trackIndex]);
        result.decodeTime = new Fraction(dts, (int)timescales[trackIndex]);
        result.trackIndex = trackIndex;
        result.offset = offset;
        result.size = size;
        result.duration = new Fraction(duration, (int)timescales[trackIndex]);
        // Any positive seekable value marks a key frame.
        result.keyFrame = seekable > 0;

        return result;
	}
	public final native void CloseExtractorNative(Object extractorHandle);
	public final native void EnableTrackNative(Object extractorHandle, int track, boolean enabled);
	public final native TreeMap<?, ?> NextNative(Object extractorHandle, boolean keyframe);
	public final native Object OpenExtractorNative(Object nativeHandle);
	public final native void SeekNative(Object extractorHandle, long position, boolean backward);
}
