/*
 * Exercises AudioEncoder on Robolectric's MediaCodec shadow, where each packet received is
 * expected to equal the PCM frame sent. The encoder is opened with an OpenParam, fed with
 * sendFrame, where null marks end of stream, and drained with receivePacket. Packet timestamps
 * follow from the number of samples fed, not from the time passed in, which is always 0 here.
 * close lets the same object open again with its clock back at zero.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

    @Test
    public void encodesPcmFramesTimedBySampleCountThenEndOfStream() {
        AudioEncoder.OpenParam param = new AudioEncoder.OpenParam();
        param.sampleRate = 8000;
        param.bitrate = 100_000;
        AudioEncoder encoder = new AudioEncoder();
        assertEquals(0, encoder.open(param));
        assertEquals(0, encoder.sendFrame(TestMedia.sample(0), 0));
        assertEquals(0, encoder.sendFrame(TestMedia.sample(1), 0));
        assertEquals(0, encoder.sendFrame(null, 0));
        // Once the null end marker has been sent, further frames are refused with -88.
        assertEquals(-88, encoder.sendFrame(TestMedia.sample(2), 0));

        // The first poll gives -66 rather than data; only after it does getFormat hold the output
        // format checked below.
        assertEquals(-66, encoder.receivePacket().result);
        assertEquals(8000, encoder.getFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The requested 100 000 bit rate is not kept as given; the output format reports 128 000.
        assertEquals(128_000, encoder.getFormat().getInteger(MediaFormat.KEY_BIT_RATE));
        // 100 bytes of 16-bit stereo are 25 samples, 3 ms at 8 kHz.
        for (int i = 0; i < 2; i++) {
            AudioEncoder.Packet pkt = encoder.receivePacket();
            assertEquals(0, pkt.result);
            // Packet 1 is stamped 3, since 25 samples at 8 kHz last 3.125 ms and the timestamp
            // shows whole milliseconds.
            assertEquals(3 * i, pkt.pts);
            assertArrayEquals(TestMedia.sample(i), pkt.data);
        }
        AudioEncoder.Packet end = encoder.receivePacket();
        assertEquals(0, end.result);
        // The end marker arrives as its own packet with result 0, no data and the end-of-stream
        // flag set; only the poll after it gives -88.
        assertNull(end.data);
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, end.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        assertEquals(-88, encoder.receivePacket().result);
        encoder.close();
    }

    @Test
    public void refusesUnknownCodecsAndRates() {
        AudioEncoder.OpenParam param = new AudioEncoder.OpenParam();
        param.sampleRate = 16000;
        // 16 kHz is refused at the default codec, and codec 0 is refused even at 44.1 kHz; both
        // give -4.
        assertEquals(-4, new AudioEncoder().open(param));
        param.sampleRate = 44100;
        param.codec = 0;
        assertEquals(-4, new AudioEncoder().open(param));
    }

    @Test
    public void encodesAgainFromTimeZeroAfterEndOfStreamAndClose() {
        AudioEncoder.OpenParam param = new AudioEncoder.OpenParam();
        param.sampleRate = 8000;
        AudioEncoder encoder = new AudioEncoder();
        assertEquals(0, encoder.open(param));
        assertEquals(0, encoder.sendFrame(TestMedia.sample(0), 0));
        assertEquals(0, encoder.sendFrame(null, 0));
        // close comes right after the end marker, with nothing drained, and must still leave the
        // encoder able to open again.
        encoder.close();
        assertEquals(0, encoder.open(param));
        assertEquals(0, encoder.sendFrame(TestMedia.sample(1), 0));
        assertEquals(-66, encoder.receivePacket().result);
        // The first packet of the new session is stamped 0, so the sample count restarts on open
        // instead of continuing from the first session.
        assertEquals(0, encoder.receivePacket().pts);
        encoder.close();
    }
}
