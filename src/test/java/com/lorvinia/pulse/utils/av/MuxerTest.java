/*
 * Exercises Muxer, which builds an MP4 file from one video and one audio track. init opens the
 * output, and addVideo and addAudio each register one track, from csd plus size or rate or from a
 * MediaFormat, and return its index. start may succeed only once, writes are accepted only between
 * start and stop, and a new init begins a fresh session. The output file is expected to hold just
 * the written sample bytes in call order, which shows which writes took effect.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuxerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesVideoAndAudioPacketsInCallOrder() throws Exception {
        File out = tmp.newFile("out.mp4");
        Muxer muxer = new Muxer();
        assertTrue(muxer.init(out.getPath()));
        // Track indices follow the order tracks are added: video gets 0, audio 1.
        assertEquals(0, muxer.addVideo(new byte[] {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68}, 64, 32));
        assertEquals(1, muxer.addAudio(new byte[] {0x12, 0x10}, 8000, 2));
        assertTrue(muxer.start());
        // A second start on a running muxer is refused with false.
        assertFalse(muxer.start());
        // A successful write returns the number of bytes taken, 100 per TestMedia sample.
        assertEquals(TestMedia.SAMPLE, muxer.writeVideo(TestMedia.sample(0), 0, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        // An audio sample at time 0 is dropped.
        assertEquals(0, muxer.writeAudio(TestMedia.sample(1), 0, 0));
        assertEquals(TestMedia.SAMPLE, muxer.writeAudio(TestMedia.sample(2), 25, 0));
        assertEquals(TestMedia.SAMPLE, muxer.writeVideo(TestMedia.sample(3), 40, 0));
        muxer.stop();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i : new int[] {0, 2, 3}) {
            expected.write(TestMedia.sample(i));
        }
        // The file holds samples 0, 2 and 3 back to back; the audio sample dropped at time 0 left
        // no bytes.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
        // After stop, a write is refused with -11.
        assertEquals(-11, muxer.writeVideo(TestMedia.sample(0), 80, 0));
    }

    @Test
    public void addsOneTrackOfEachKindBeforeStartAndWritesOnlyAfterIt() throws Exception {
        Muxer muxer = new Muxer();
        // Before init, adding a track is refused with -11, the same code a write gets after stop.
        assertEquals(-11, muxer.addVideo(MediaFormat.createVideoFormat("video/avc", 64, 32)));
        assertTrue(muxer.init(tmp.newFile().getPath()));
        // HEVC video and MPEG audio are both refused with -4; of the MIME types tried, only
        // video/avc and audio/mp4a-latm are accepted.
        assertEquals(-4, muxer.addVideo(MediaFormat.createVideoFormat("video/hevc", 64, 32)));
        assertEquals(-4, muxer.addAudio(MediaFormat.createAudioFormat("audio/mpeg", 8000, 2)));
        // Null csd is refused with -3 and adds no track, so the MediaFormat track added next still
        // gets index 0.
        assertEquals(-3, muxer.addVideo(null, 64, 32));
        assertEquals(0, muxer.addVideo(MediaFormat.createVideoFormat("video/avc", 64, 32)));
        // A second video track is refused with -2.
        assertEquals(-2, muxer.addVideo(MediaFormat.createVideoFormat("video/avc", 64, 32)));
        // A write before start is refused with -1.
        assertEquals(-1, muxer.writeVideo(TestMedia.sample(0), 0, 0));
        assertTrue(muxer.start());
        // Adding a track after start is also refused with -1.
        assertEquals(-1, muxer.addAudio(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2)));
        // An empty sample after start is refused with -2 rather than written as zero bytes.
        assertEquals(-2, muxer.writeVideo(new byte[0], 0, 0));
        muxer.stop();
    }

    @Test
    public void refusesAvcCsdWithoutALeadingStartCode() throws Exception {
        Muxer muxer = new Muxer();
        assertTrue(muxer.init(tmp.newFile().getPath()));
        // The refused csd, whose start code is not at offset 0, leaves the video slot free, so the
        // valid csd after it still gets index 0.
        assertEquals(-3, muxer.addVideo(new byte[] {0x67, 0, 0, 0, 1, 0x68}, 64, 32));
        assertEquals(0, muxer.addVideo(new byte[] {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68}, 64, 32));
    }

    @Test
    public void addsTracksAgainAfterStopAndANewInit() throws Exception {
        Muxer muxer = new Muxer();
        for (int i = 0; i < 2; i++) {
            // Each round uses a new file; index 0 in the second round shows that stop and a new
            // init cleared the first round's audio track.
            assertTrue(muxer.init(tmp.newFile().getPath()));
            assertEquals(0, muxer.addAudio(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2)));
            assertTrue(muxer.start());
            muxer.stop();
        }
    }
}
