/*
 * Checks CodecUtil's mapping between numeric codec codes and MIME types, and how setupFormatCSD
 * stores codec-specific data in a MediaFormat. AVC data is cut at its second 00 00 00 01 start
 * code into csd-0 and csd-1, each part keeping its start code. AAC data goes whole into csd-0, as
 * does AVC data with a single start code. The return value is the number of bytes stored: 0 for
 * empty input and -1 for AVC data that does not begin with a start code.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {

    /**
     * Two NAL units, each led by a four-byte start code. The single zero byte in the SPS payload
     * is too few to look like a start code, so joining the two leaves exactly one split point.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Test
    public void mapsCodecCodesAndMimes() {
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, CodecUtil.getMIME(17));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, CodecUtil.getMIME(18));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, CodecUtil.getMIME(33));
        // An unknown code gives a null MIME, and an unknown MIME gives code 0; VP9 counts as
        // unknown.
        assertNull(CodecUtil.getMIME(0));
        assertEquals(17, CodecUtil.mimeToCodecCode(MediaFormat.MIMETYPE_VIDEO_AVC));
        assertEquals(18, CodecUtil.mimeToCodecCode(MediaFormat.MIMETYPE_VIDEO_HEVC));
        assertEquals(0, CodecUtil.mimeToCodecCode(MediaFormat.MIMETYPE_VIDEO_VP9));
    }

    @Test
    public void splitsAvcCsdAtTheSecondStartCode() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);
        byte[] csd = new byte[SPS.length + PPS.length];
        System.arraycopy(SPS, 0, csd, 0, SPS.length);
        System.arraycopy(PPS, 0, csd, SPS.length, PPS.length);

        // Eight plus eight bytes go in and 16 is returned; csd-0 ends just before the PPS start
        // code at offset 8.
        assertEquals(csd.length, CodecUtil.setupFormatCSD(format, csd));
        assertArrayEquals(SPS, bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(PPS, bytes(format.getByteBuffer("csd-1")));
    }

    @Test
    public void putsAacCsdWholeInCsd0() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        byte[] asc = {0x12, 0x10};

        assertEquals(2, CodecUtil.setupFormatCSD(format, asc));
        assertArrayEquals(asc, bytes(format.getByteBuffer("csd-0")));
        assertFalse(format.containsKey("csd-1"));
    }

    @Test
    public void rejectsAvcCsdWithoutALeadingStartCodeAndIgnoresEmptyCsd() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);

        // Here the start code sits at offset 1 instead of 0, so the data is refused with -1.
        assertEquals(-1, CodecUtil.setupFormatCSD(format, new byte[] {0x67, 0, 0, 0, 1, 0x68}));
        // Empty data returns 0 and, like the refusal above, leaves csd-0 unset.
        assertEquals(0, CodecUtil.setupFormatCSD(format, new byte[0]));
        assertFalse(format.containsKey("csd-0"));
    }

    /**
     * Reads through a duplicate so the format's buffer keeps its position for any later read of
     * the same key.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }

    @Test
    public void putsAvcCsdWithASingleStartCodeWholeInCsd0() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);

        // With only one start code there is nothing to split, so all 8 bytes land in csd-0 and the
        // return is 8.
        assertEquals(SPS.length, CodecUtil.setupFormatCSD(format, SPS));
        assertArrayEquals(SPS, bytes(format.getByteBuffer("csd-0")));
        assertFalse(format.containsKey("csd-1"));
    }
}
