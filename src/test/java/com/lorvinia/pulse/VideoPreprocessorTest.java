package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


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

@RunWith(RobolectricTestRunner.class)
public class VideoPreprocessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> writes = Collections.synchronizedList(new ArrayList<>());

    /** Opens a preprocessor on 10 frames, one each 10 ms, re-encoded at 25 fps. */
    private VideoPreprocessor open(long start, long duration, boolean cancelOnStart) throws IOException {
        TestMedia.registerAvcEncoder();
        OutputSurface.sAwaitTimeoutMs = 1;
        VideoPreprocessor.Config conf = new VideoPreprocessor.Config();
        conf.inputPath = TestMedia.videoTrack("/pre.mp4", 32, 16, 0, 10);
        conf.outputPath = tmp.newFile().getPath();
        conf.start = start;
        conf.duration = duration;
        conf.outFramerate = 25;
        VideoPreprocessor pre = new VideoPreprocessor();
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
        assertTrue(pre.open(conf));
        return pre;
    }

    /** Waits until the worker has released its GL context, its last step. */
    private static void awaitContexts(int count) throws InterruptedException {
        for (int i = 0; i < 400 && GLContext.TotalContext() != count; i++) {
            Thread.sleep(5);
        }
        assertEquals(count, GLContext.TotalContext());
    }

    @Test
    public void reencodesTheTrimmedRangeOneFramePerOutputSlot() throws Exception {
        int contexts = GLContext.TotalContext();
        VideoPreprocessor pre = open(25, 50, false);
        assertFalse(pre.cancel());
        assertTrue(pre.start());
        assertFalse(pre.start());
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
        VideoPreprocessor pre = open(0, -1, true);
        assertTrue(pre.start());
        pre.close(true);
        // Without the cancel the slots at 0, 40 and 80 ms are written; the end-of-stream packet comes last.
        assertTrue(writes.size() <= 4);
        assertEquals(0L, (long) writes.get(writes.size() - 1));
        assertEquals(List.of("OPEN", "START", "CANCEL", "CLOSE"), events);
        awaitContexts(contexts);
    }
}
