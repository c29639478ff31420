/*
 * Registers synthetic media with Robolectric shadows for the av tests. Tracks go into
 * ShadowMediaExtractor under a path used as the data source, an AVC encoder into
 * ShadowMediaCodecList, and a render context is made current for the decoders. Every track's data
 * is a prefix of one fixed byte pattern cut into SAMPLE-byte samples. That lets sample(i) give the
 * expected bytes of sample i of any track, whichever track it came from.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Tracks, codecs and GL set-up that the media helper tests share. */
public final class TestMedia {

    /** Bytes per sample of the registered tracks. */
    public static final int SAMPLE = 100;

    /** An AVC track of w x h with frames samples, one each 10 ms, and a csd split over csd-0/csd-1. */
    public static String videoTrack(String path, int w, int h, int rotation, int frames) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        // A frame rate of 100 matches the 10 ms frame spacing and is what AVDemuxer reports back
        // as framerate.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 100);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68}));
        return track(path, format, frames, 10_000);
    }

    /** An AAC track, 8 kHz stereo, with samples of 25 ms each. */
    public static String audioTrack(String path, int samples) {
        return track(path, MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2), samples, 25_000);
    }

    private static String track(String path, MediaFormat format, int samples, long sampleUs) {
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE);
        // Duration is the sample count times the sample length in microseconds: for example, 4
        // audio samples x 25 000 us = 100 000 us, which readers report as 100 ms.
        format.setLong(MediaFormat.KEY_DURATION, samples * sampleUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes(samples * SAMPLE));
        return path;
    }

    /** The bytes of sample i of any registered track. */
    public static byte[] sample(int i) {
        // Builds the first (i+1)*SAMPLE pattern bytes and keeps the last SAMPLE of them. These
        // equal the bytes track() registered for sample i, because each pattern byte depends only
        // on its index.
        return Arrays.copyOfRange(bytes((i + 1) * SAMPLE), i * SAMPLE, (i + 1) * SAMPLE);
    }

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            // i*7 repeats every 256 bytes; adding i/256 shifts each later 256-byte block, so
            // neighbouring samples do not share bytes at the same offsets.
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    /** Makes an AVC encoder (up to 1920x1080) the first codec MediaCodecList knows, as getCodecInfo needs. */
    public static void registerAvcEncoder() {
        // The encoder accepts AVC up to 1920x1080 with surface input only and lists no profile
        // levels.
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder").setIsEncoder(true).setCapabilities(caps).build());
    }

    /** A render context made current on this thread; frames awaited on OutputSurfaces time out at once. */
    public static GLContext currentContext() {
        // The timeout is a static field, so it stays at 1 ms for every later test in the same run.
        OutputSurface.sAwaitTimeoutMs = 1;
        GLContext ctx = new GLContext("test");
        ctx.createForRender();
        // Making the context current on the calling thread is why the decoder tests open on a
        // thread that can run GL. Each caller destroys the context at the end of its test.
        ctx.makeCurrent();
        return ctx;
    }
}
