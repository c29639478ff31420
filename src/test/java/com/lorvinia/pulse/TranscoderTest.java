/*
 * Runs Transcoder on an input whose single 100 ms, 64 x 48 video track is registered through
 * TestMedia, then checks the Producer events and the output file. The call order is setListener,
 * init with the input and output paths, start, and finally release. Events arrive through the
 * TestMedia.Events recorder, and the tests block on its await. One test holds the kDO_START
 * callback on a latch so that cancel lands before anything is written; another checks that init
 * refuses inputs without tracks.
 */
package com.lorvinia.pulse;

import static com.lorvinia.pulse.Producer.State.kDO_CANCEL;
import static com.lorvinia.pulse.Producer.State.kDO_START;
import static com.lorvinia.pulse.Producer.State.kEND;
import static com.lorvinia.pulse.Producer.State.kWRITING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The only sample of the input's video track; the first test expects the output file to
     * contain exactly these bytes.
     */
    private static final byte[] VIDEO = {0, 0, 0, 1, 0x65, 1, 2, 3};

    private String input() throws Exception {
        // newFile creates the file on disk, then its path gets one video track with VIDEO as its
        // data.
        return TestMedia.withTracks(tmp.newFile("in.mp4"), TestMedia.video(64, 48, 100), VIDEO);
    }

    @Test
    public void writesTheInputsTracksWithProgress() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        Transcoder transcoder = new Transcoder();
        TestMedia.Events events = new TestMedia.Events();
        transcoder.setListener(events);
        assertTrue(transcoder.init(input(), out.getPath()));
        // The duration is reported in milliseconds from the track's format, the 100 passed to
        // TestMedia.video.
        assertEquals(100, transcoder.getDuration());
        assertTrue(transcoder.start());

        // kEND carries the full duration of 100 ms.
        assertEquals(100, events.await(kEND));
        assertEquals(Arrays.asList(kDO_START, kWRITING, kEND), events.distinct());
        // Times pair with states by index: kDO_START at 0, kWRITING at 0, 40 and 80, and kEND at
        // 100.
        assertEquals(Arrays.asList(0L, 0L, 40L, 80L, 100L), events.times);
        assertArrayEquals(VIDEO, Files.readAllBytes(out.toPath()));
        transcoder.release();
    }

    @Test
    public void cancelStopsBeforeTheOutputIsWritten() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        CountDownLatch cancelled = new CountDownLatch(1);
        // Overridden so that the thread reporting kDO_START blocks inside the callback until the
        // latch is released, giving cancel room to act before any sample is written.
        TestMedia.Events events = new TestMedia.Events() {
            @Override
            public void onEvent(Producer.State state, long time) {
                super.onEvent(state, time);
                if (state == kDO_START)
                    hold(cancelled);
            }
        };
        Transcoder transcoder = new Transcoder();
        transcoder.setListener(events);
        assertTrue(transcoder.init(input(), out.getPath()));
        assertTrue(transcoder.start());
        // cancel runs while the start callback is still held; counting the latch down afterwards
        // lets that thread continue and see the cancel.
        transcoder.cancel();
        cancelled.countDown();

        events.await(kDO_CANCEL);
        // Exactly two events are expected: no kWRITING and no kEND follow the cancel.
        assertEquals(Arrays.asList(kDO_START, kDO_CANCEL), events.states);
        assertFalse(out.exists());
        transcoder.release();
    }

    @Test
    public void refusesAnInputWithoutTracks() throws Exception {
        Transcoder transcoder = new Transcoder();
        // Both an empty file with no registered tracks and an empty path are refused.
        assertFalse(transcoder.init(tmp.newFile("none.mp4").getPath(), new File(tmp.getRoot(), "o.mp4").getPath()));
        assertFalse(transcoder.init("", "o.mp4"));
        // After only failed inits, start returns false and the duration stays 0.
        assertFalse(transcoder.start());
        assertEquals(0, transcoder.getDuration());
    }

    /**
     * Waits at most 5 s, so a missed count-down cannot hang the test; an interrupt is re-flagged
     * on the thread rather than thrown through the listener.
     */
    private static void hold(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
