/*
 * Drives VideoPreprocessor, which decodes a video input and re-encodes a trimmed range of it,
 * through open, start and close(true), recording what its listener reports. The listener sorts the
 * callbacks: each WRITTING action adds its time in milliseconds to writes, and every other action
 * adds its name to events. Both lists are compared once close(true) has returned.
 * GLContext.TotalContext is counted before and after each run to show the worker released its GL
 * context.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorvinia.pulse.utils.av.TestMedia;
import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPreprocessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because the listener appends to these lists from the worker while the test
     * thread reads them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> writes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Output frame rate passed to Config.outFramerate; 25 gives a slot every 40 ms, and one test
     * sets 0.
     */
    private int fps = 25;
    /**
     * When null, open uses the generated ten-frame track at /pre.mp4; the HEVC test points it at
     * its own registered path.
     */
    private String input = null;

    /** Opens a preprocessor on 10 frames, one each 10 ms, re-encoded at 25 fps. */
    private VideoPreprocessor open(long start, long duration, boolean cancelOnStart) throws IOException {
        TestMedia.registerAvcEncoder();
        OutputSurface.sAwaitTimeoutMs = 1;
        VideoPreprocessor.Config conf = new VideoPreprocessor.Config();
        conf.inputPath = input != null ? input : TestMedia.videoTrack("/pre.mp4", 32, 16, 0, 10);
        conf.outputPath = tmp.newFile().getPath();
        conf.start = start;
        conf.duration = duration;
        conf.outFramerate = fps;
        VideoPreprocessor pre = new VideoPreprocessor();
        // The listener runs for every action; with cancelOnStart it calls cancel from inside the
        // START callback and requires that call to succeed.
        pre.setListener((action, ms) -> {
            if (action == VideoPreprocessor.Action.WRITTING) {
                writes.add(ms);
            } else {
                events.add(action.name());
            }
            if (cancelOnStart && action == VideoPreprocessor.Action.START) {
                assertTrue(pre.cancel());
            }
        });
        // open is expected to report OPEN through the listener before start is called, so every
        // events list below begins with it.
        assertTrue(pre.open(conf));
        return pre;
    }

    /** Waits until the worker has released its GL context, its last step. */
    private static void awaitContexts(int count) throws InterruptedException {
        // Polls up to 400 times at 5 ms, about 2 s, for the context count to fall back to count,
        // then asserts it so that a leak fails the test.
        for (int i = 0; i < 400 && GLContext.TotalContext() != count; i++) {
            Thread.sleep(5);
        }
        assertEquals(count, GLContext.TotalContext());
    }

    @Test
    public void reencodesTheTrimmedRangeOneFramePerOutputSlot() throws Exception {
        // Contexts left by earlier tests are counted here, so only this test's own context has to
        // go.
        int contexts = GLContext.TotalContext();
        VideoPreprocessor pre = open(25, 50, false);
        // Before start there is nothing to cancel, and once started a second start is refused.
        assertFalse(pre.cancel());
        assertTrue(pre.start());
        assertFalse(pre.start());
        // writes is read straight after, so close(true) is expected to return only once the worker
        // has written its last packet.
        pre.close(true);
        // The frames from 20 ms (the sync frame before the start) to 70 ms are decoded, 80 lies past
        // start + duration. At 25 fps they fill the slots at 0 and 40 ms; the end-of-stream packet follows.
        assertEquals(List.of(0L, 40L, 0L), writes);
        assertEquals(List.of("OPEN", "START", "CLOSE"), events);
        awaitContexts(contexts);
    }

    @Test
    public void cancelEndsTheStreamEarlyAndCloseStillWaitsForTheEnd() throws Exception {
        int contexts = GLContext.TotalContext();
        // A duration of -1 keeps the input to its end, as the ten frames in the no-rate test show.
        VideoPreprocessor pre = open(0, -1, true);
        assertTrue(pre.start());
        pre.close(true);
        // Without the cancel the slots at 0, 40 and 80 ms are written; the end-of-stream packet comes last.
        assertTrue(writes.size() <= 4);
        // Whatever number of frames got through, the last write is the end-of-stream packet at 0.
        assertEquals(0L, (long) writes.get(writes.size() - 1));
        assertEquals(List.of("OPEN", "START", "CANCEL", "CLOSE"), events);
        awaitContexts(contexts);
    }

    @Test
    public void withoutAnOutputRateEachFrameKeepsItsSourceTime() throws Exception {
        // With no output rate there are no slots, so frames are neither dropped nor retimed.
        fps = 0;
        VideoPreprocessor pre = open(0, -1, false);
        assertTrue(pre.start());
        pre.close(true);
        // The ten source frames at 10 ms steps, then the end-of-stream packet at 0.
        assertEquals(List.of(0L, 10L, 20L, 30L, 40L, 50L, 60L, 70L, 80L, 90L, 0L), writes);
    }

    @Test
    public void reencodesAnHevcInputWithTheHevcEncodersCapabilities() throws Exception {
        // Registers a surface-input HEVC encoder with ShadowMediaCodecList, using the same format
        // object that then describes the input track.
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 32, 16);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100);
        // The duration is in microseconds, so 30000 is 30 ms; with 40 ms slots at 25 fps, only the
        // slot at 0 is filled.
        format.setLong(MediaFormat.KEY_DURATION, 30_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/hevc.mp4"), format, new byte[300]);
        // open takes this path instead of the generated AVC track.
        input = "/hevc.mp4";
        VideoPreprocessor pre = open(0, -1, false);
        assertTrue(pre.start());
        pre.close(true);
        // One frame in the 0 ms slot, then the end-of-stream packet.
        assertEquals(List.of(0L, 0L), writes);
    }

    @Test
    public void closeBeforeStartStillReleasesEverything() throws Exception {
        int contexts = GLContext.TotalContext();
        // Opened and closed without start: only OPEN and CLOSE are reported, yet the GL context is
        // still released.
        open(0, -1, false).close(true);
        assertEquals(List.of("OPEN", "CLOSE"), events);
        awaitContexts(contexts);
    }
}
