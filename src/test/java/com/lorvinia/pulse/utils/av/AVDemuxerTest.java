/*
 * Exercises AVDemuxer over tracks that TestMedia registers with Robolectric's MediaExtractor
 * shadow. Opening picks a track of the asked kind, and getCodecParam reports its codec code, size,
 * frame rate and joined csd. readNextPacket then hands out samples in order with microsecond
 * timestamps and signals the end with null, which repeats and also follows close. Seeking and
 * reopening the same object with a new file are checked on audio tracks.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVDemuxerTest {

    @Test
    public void demuxesTheVideoTrackIntoTimedPacketsUntilEndOfStream() {
        // Both tracks are registered under one path, so openForVideo has two tracks to choose
        // from.
        String path = TestMedia.audioTrack(TestMedia.videoTrack("/demux.mp4", 64, 32, 0, 3), 2);
        AVDemuxer demuxer = new AVDemuxer();
        assertTrue(demuxer.openForVideo(path));
        AVDemuxer.CodecParam param = demuxer.getCodecParam();
        assertEquals(17, param.codec);
        assertEquals(64, param.width);
        assertEquals(32, param.height);
        assertEquals(100, param.framerate);
        // getDuration is in milliseconds: three frames of 10 000 us give 30 000 us, reported as
        // 30.
        assertEquals(30, demuxer.getDuration());
        // codecSpec is csd-0 followed by csd-1, each keeping its own four-byte start code.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68}, param.codecSpec);
        for (int i = 0; i < 3; i++) {
            AVDemuxer.Packet pkt = demuxer.readNextPacket();
            assertEquals(i * 10_000L, pkt.pts);
            // Each packet carries its sample twice: as a buffer with 100 bytes remaining, and as
            // byteData, valid up to size.
            assertEquals(TestMedia.SAMPLE, pkt.data.remaining());
            assertArrayEquals(TestMedia.sample(i), Arrays.copyOf(pkt.byteData, pkt.size));
        }
        assertNull(demuxer.readNextPacket());
        assertNull(demuxer.readNextPacket());
        demuxer.close();
        assertNull(demuxer.readNextPacket());
    }

    @Test
    public void seekGoesBackFromEndOfStreamToThePreviousSample() {
        AVDemuxer demuxer = new AVDemuxer();
        assertTrue(demuxer.openForAudio(TestMedia.audioTrack("/seek.m4a", 4)));
        while (demuxer.readNextPacket() != null) {
        }
        // With 25 ms samples starting at 0, 25, 50 and 75 ms, a seek to 60 ms lands on the sample
        // at 50, the last one at or before it, and returns 50. The reads after it give samples 2
        // and 3, even though the stream had already ended.
        assertEquals(50, demuxer.seekTo(60_000));
        assertEquals(50_000, demuxer.readNextPacket().pts);
        assertArrayEquals(TestMedia.sample(3), Arrays.copyOf(demuxer.readNextPacket().byteData, TestMedia.SAMPLE));
        assertNull(demuxer.readNextPacket());
    }

    @Test
    public void opensOnlyAFileWithATrackOfTheKind() {
        assertFalse(new AVDemuxer().openForAudio(TestMedia.videoTrack("/video-only.mp4", 64, 32, 0, 1)));
        assertFalse(new AVDemuxer().openForVideo("/unknown.mp4"));
    }

    @Test
    public void reopeningReadsTheNewFilesParameters() {
        AVDemuxer demuxer = new AVDemuxer();
        assertTrue(demuxer.openForVideo(TestMedia.videoTrack("/first.mp4", 64, 32, 0, 1)));
        demuxer.close();
        assertTrue(demuxer.openForAudio(TestMedia.audioTrack("/second.m4a", 4)));
        // The sample rate and the 100 ms duration (4 x 25 ms) must come from the second file, not
        // be left over from the first.
        assertEquals(8000, demuxer.getCodecParam().sampleRate);
        assertEquals(100, demuxer.getDuration());
    }
}
