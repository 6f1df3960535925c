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
		refCount--;
		if (refCount <= 0) {
			CloseExtractorNative(this.extractorHandle);
			// Release the shared file handle once no extractor uses it
			Mp4Jni owner = this.jni;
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
            timescales[i] = (long) track.get("timescale");
        }
		
	}
	@Override
	public Mp4Sample readSample(boolean reverse) {
        // native code
        TreeMap<?, ?> nativeSample = NextNative(this.extractorHandle, reverse);
        if (nativeSample == null) {
        	return null;
        }

        long tick = (long) nativeSample.get("dts");
        long size = (long) nativeSample.get("ctsoffset");
        long timeUs = (long) nativeSample.get("offset");
        long offset = (long) nativeSample.get("size");
        	
        int keyframe = (int) nativeSample.get("seekable");
        long period = (long) nativeSample.get("duration");
        int trackIndex = (int) nativeSample.get("index");

        Mp4Sample result = new Mp4Sample();
        
        result.endTime = new Fraction(tick + size, (int)timescales[trackIndex]);
        result.startTime = new Fraction(tick, (int)timescales[trackIndex]);
        result.trackIndex = trackIndex;
        result.timeUs = timeUs;
        result.size = offset;
        result.stopTime = new Fraction(period, (int)timescales[trackIndex]);
        result.keyFrame = keyframe > 0;

        return result;
	}
	public final native void CloseExtractorNative(Object extractorHandle);
	public final native void EnableTrackNative(Object extractorHandle, int track, boolean enabled);
	public final native TreeMap<?, ?> NextNative(Object extractorHandle, boolean keyframe);
	public final native Object OpenExtractorNative(Object nativeHandle);
	public final native void SeekNative(Object extractorHandle, long position, boolean backward);
}
