// Stand-in for what Robolectric's MediaExtractor replacement leaves out (not a real demuxer): samples.
// A track's bytes are cut into samples of its KEY_MAX_INPUT_SIZE (the whole track when absent), timed
// evenly over its KEY_DURATION; every sample is a sync sample. readSampleData sets position and limit
// as the platform does; advance, seekTo, getSampleTime and getSampleFlags follow the samples.
package com.lorvinia.engine;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractorSamples extends ShadowMediaExtractor {

    @Implementation
    protected int readSampleData(ByteBuffer buf, int offset) {
        int track = getSampleTrackIndex();
        if (getSampleTime() < 0) {
            return -1;
        }
        int pos = positions()[track];
        int size = Math.min(sampleSize(track), data(track).length - pos);
        buf.clear().position(offset);
        buf.put(data(track), pos, size);
        buf.limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        if (getSampleTime() < 0) {
            return false;
        }
        int track = getSampleTrackIndex();
        positions()[track] = Math.min(positions()[track] + sampleSize(track), data(track).length);
        return getSampleTime() >= 0;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        if (track < 0 || positions()[track] >= data(track).length) {
            return -1;
        }
        // Times are spread evenly, so 10 samples over 1000000 µs put sample 3 at 300000 µs, where
        // the platform reports the file's own timestamps.
        return positions()[track] / sampleSize(track) * durationUs(track) / count(track);
    }

    @Implementation
    protected int getSampleFlags() {
        // Every sample is flagged sync here, while a real demuxer flags only the file's sync
        // samples.
        return getSampleTime() < 0 ? -1 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return;
        }
        long duration = durationUs(track);
        double at = duration <= 0 ? 0 : (double) timeUs * count(track) / duration;
        long index = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? (long) Math.ceil(at)
                : mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC ? Math.round(at) : (long) Math.floor(at);
        index = Math.max(0, Math.min(count(track) - 1, index));
        positions()[track] = (int) index * sampleSize(track);
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private byte[] data(int track) {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.getField(tracks.get(track), "sampleData");
    }

    private int sampleSize(int track) {
        MediaFormat format = getTrackFormat(track);
        // Samples are cut at KEY_MAX_INPUT_SIZE bytes, not at the container's own sample
        // boundaries as the platform cuts them.
        return format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : Math.max(1, data(track).length);
    }

    private int count(int track) {
        return (data(track).length + sampleSize(track) - 1) / sampleSize(track);
    }

    private long durationUs(int track) {
        MediaFormat format = getTrackFormat(track);
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }
}
