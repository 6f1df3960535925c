/*
 * Opens an MP4 held in a ByteBuffer through native code and turns its parsed moov metadata into
 * per-track SampleInfo records. The constructor opens the native handle, caches the moov map and
 * sizes a track array. getTrack fills one slot on its first request for that slot and returns the
 * stored object after that. A track's handler sets its kind and its first sample entry sets the
 * MIME type; for AVC the avcC parameter sets are rewritten as start-code-prefixed units. refCount
 * starts at 1 and is shared with Mp4ExtractorJni, which closes the handle when the count drops to
 * zero.
 */
package com.dallania.media.format.mp4;

import app.image.frame.FrameBuffer;
import app.media.mp4.SampleInfo;
import rational.Fraction;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class Mp4Jni {
	
	static {
    	System.loadLibrary("mp4-jni");
    }
	
	public TreeMap<?, ?> moovCache;
	public Object nativeHandle;
	public int refCount;
	public SampleInfo[] tracks;
	
	public Mp4Jni(ByteBuffer buffer) {
		moovCache = null;
		this.nativeHandle = OpenNative(buffer);
		this.refCount = 1;
		// getMoov must run after OpenNative because it reads through nativeHandle; the second call
		// just returns this cached map.
		moovCache = getMoov();
        TreeMap<?, ?> moov = getMoov();
        @SuppressWarnings("unchecked")
		List<TreeMap<?, ?>> tracks = (List<TreeMap<?, ?>>) moov.get("tracks");
        // Slots start null and are filled lazily by getTrack, one per track in moov order.
        this.tracks = new SampleInfo[tracks.size()];
	}
	@SuppressWarnings("unchecked")
	public SampleInfo getTrack(int trackIndex) {
		TreeMap<?, ?> moov = getMoov();
        // A stored entry is returned without re-reading the track.
        if (tracks[trackIndex] != null) return tracks[trackIndex];
        
        TreeMap<?, ?> track = ((List<TreeMap<?, ?>>) moov.get("tracks")).get(trackIndex);
        long durationTicks = (Long) track.get("duration");
        
        // Duration is counted in movie timescale ticks, not the track's own: 90000 ticks at a
        // movie timescale of 1000 gives 90000/1000, ninety seconds.
        long movieTimescale = ((Integer) moov.get("timescale")).longValue();
        Fraction duration = new Fraction(durationTicks, (int)movieTimescale);
        
        // Track type is in the 'hdlr' atom
        byte[] handlerType = (byte[]) track.get("handler");
        
        // Only the first sample entry is used
        TreeMap<?, ?> sampleEntry = (TreeMap<?, ?>) ((ArrayList<?>) track.get("sampleentries")).get(0);
        byte[] configName = (byte[]) sampleEntry.get("mediaconfigname");
        byte[] config = (byte[]) sampleEntry.get("mediaconfig");
        byte[] entryType = (byte[]) sampleEntry.get("mediatype");
        int objectTypeIndication = (int) sampleEntry.get("objectTypeIndication");
        
        SampleInfo info = new SampleInfo();
        // Bit 0 of the tkhd flags: track enabled
        info.enabled = (((long) track.get("flag") & 1L) != 0);

        String mediaType = new String(entryType);
        if (!mediaType.equals("avc1") && !mediaType.equals("mp4a")) {
        	info.enabled = false;
        }
        
        String mimeType = "";
        
        if (Arrays.equals(handlerType, new byte[]{'s', 'o', 'u', 'n'})) {
        	// Configure the sub type
        	mimeType = "audio/";

        	// trackType codes used here: 1 video, 2 audio, 3 text, 4 any other handler.
        	info.trackType = 2;

        	info.channelCount = ((int) sampleEntry.get("channelcount"));
        	info.sampleRate = ((Long) sampleEntry.get("samplerate")).intValue();
        } else if (Arrays.equals(handlerType, new byte[]{'v', 'i', 'd', 'e'})) {
        	// Configure the sub type
        	mimeType = "video/";
        	
        	info.trackType = 1;
        	
        	info.width = ((int) sampleEntry.get("width"));
        	info.height = ((int) sampleEntry.get("height"));

        } else if (Arrays.equals(handlerType, new byte[]{'s', 'b', 't', 'l'})) {
        	// Timed text track
        	// Configure the sub type
        	mimeType = "text/";
        	info.trackType = 3;
        } else {
        	// Can't handle this track type yet
        	mimeType = "";
        	info.trackType = 4;
        }

        info.duration = duration;
        info.timescale = (Long) track.get("timescale");
        info.trackId = (Long) track.get("trackid");

        // This interim value, such as video/avc1, is what the avcC check below compares against;
        // it is overwritten at the end.
        info.mimeType = mimeType + mediaType;
        StringBuilder builder;
        // objectTypeIndication 0x6B yields prefix plus mpeg and 0x40 yields prefix plus mp4a-latm;
        // anything else keeps prefix plus entry type, so an mp4a sound track with 0x40 becomes
        // audio/mp4a-latm.
        if (objectTypeIndication == 0x6B) {
        	builder = new StringBuilder(mimeType);
        	builder.append("mpeg");
        }
        else if (objectTypeIndication == 0x40) {
        	builder = new StringBuilder(mimeType);
        	builder.append("mp4a-latm");
        }
        else {
        	builder = new StringBuilder();
        	builder.append(mimeType);
        	builder.append(mediaType);
        }
        mimeType = builder.toString();
        
        
        {// codec configuration data
        	info.initializationData = new ArrayList<byte[]>();
        	// Only video/avc1 with more than five config bytes is parsed; every other case stores
        	// the raw config array, possibly null, as the sole initialization entry.
        	if (info.mimeType.equals("video/avc1") && config != null && config.length > 5){
        		// In the avcC record the low two bits of byte 4 give the NAL length field size
        		// minus one, so 0xFF yields nalSize 4; size 3 skips parsing and leaves the
        		// initialization list empty.
        		int lengthSizeMinusOne = config[4] & 0x03;
        		int nalSize = (lengthSizeMinusOne & 0x03) + 1;
        		FrameBuffer frameBuffer;
        		if (nalSize == 3) {
        			frameBuffer = null;
        		} else {
        			ArrayList<byte[]> accessUnit = new ArrayList<byte[]>();

            		// The low five bits of byte 5 count the SPS entries, which start at offset 6.
            		int numParameterSets = config[5] & 0x1F;
            		//SPS
            		int index = 6;
            		for (int i = 0; i < numParameterSets; ++i) {
            			if (index + 2 > config.length) {
            				break;
            			}
            			// Each set has a big-endian 16-bit length, e.g. bytes 0x00 0x19 mean 25; a
            			// truncated length or body ends the loop, keeping the sets already read.
            			int length = ((config[index] & 0xFF) << 8) | (config[index + 1] & 0xFF);
            			index += 2;
            			if (length > config.length - index) {
            				break;
            			}
            			
            			// Each set is copied behind a four-byte 00 00 00 01 start code, so a
            			// 25-byte set becomes 29 bytes.
            			final byte[] NALU_SPS_HEAD = new byte[]{0x00, 0x00, 0x00, 0x01};
            			byte[] data;
            			data = new byte[length+NALU_SPS_HEAD.length];
            			
            			System.arraycopy(NALU_SPS_HEAD,0, data, 0, NALU_SPS_HEAD.length);
            			System.arraycopy(config, index, data, NALU_SPS_HEAD.length, length);
            			accessUnit.add(data);
            			index += length;
            		}
            		//PPS
            		numParameterSets = index < config.length ? config[index] : 0;
            		++index;
            		for (int i = 0; i < numParameterSets; ++i) {
            			if (index + 2 > config.length) {
            				break;
            			}
            			int length = ((config[index] & 0xFF) << 8) | (config[index + 1] & 0xFF);
            			index += 2;
            			if (length > config.length - index) {
            				break;
            			}
            			final byte[] NALU_PPS_HEAD = new byte[]{0x00, 0x00, 0x00, 0x01};
            			byte[] data;
            			data = new byte[length+NALU_PPS_HEAD.length];
            			
            			System.arraycopy(NALU_PPS_HEAD, 0, data, 0, NALU_PPS_HEAD.length);
            			System.arraycopy(config, index, data, NALU_PPS_HEAD.length, length);
            			accessUnit.add(data);
            			index += length;
            		}
            		frameBuffer = new FrameBuffer();
            		frameBuffer.samples = accessUnit;
            		// sampleCount is set to the NAL length size, not to the number of parameter
            		// sets.
            		frameBuffer.sampleCount = nalSize;
        		}
        		if (frameBuffer != null) {
        			info.initializationData = frameBuffer.samples;
        			info.extra = frameBuffer;
        			// A successful parse renames the type to video/avc, replacing the builder
        			// result.
        			mimeType = "video/avc";
        		}
        	} else{
        		info.initializationData.add(config);
        	}
        }// end of codec configuration data
        info.mimeType = mimeType;
        
        int entryCount = ((long[]) track.get("stsz")).length;
        
        // Stored so later calls for this index return the same object.
        this.tracks[trackIndex] = info;

        return info;
	}
	public TreeMap<?, ?> getMoov() {
		// GetMoovNative runs once per non-null result; a null result is fetched again on the next
		// call.
		if (this.moovCache != null) return this.moovCache;
        this.moovCache = GetMoovNative(this.nativeHandle);
        return this.moovCache;
	}
	public final native TreeMap<?, ?> GetMoovNative(Object nativeHandle);
	public final native void CloseNative(Object nativeHandle);
	public final native Object OpenNative(ByteBuffer data);
}
