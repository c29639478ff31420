/*
 * Drives VideoEncoder under Robolectric through open, sendFrame, receivePacket and close, using a
 * GLContext from TestMedia and checking the integer result code each call returns. A frame is a
 * texture id plus a time in ms. Texture 0 ends the stream, and after that both further frames and
 * reads past the last packet give -88. The output format is read after the first receivePacket has
 * returned -66, and packets then come back in the order they were sent. Each test closes its
 * encoder before destroying the context it passed in.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorvinia.pulse.utils.gl.GLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    /**
     * Builds open parameters of the given size at 25 frames per second and leaves every other
     * field, such as codec, at its default. The refusal test passes a zero width through here.
     */
    private static VideoEncoder.OpenParam param(int width, int height) {
        VideoEncoder.OpenParam param = new VideoEncoder.OpenParam();
        param.width = width;
        param.height = height;
        param.framerate = 25;
        return param;
    }

    @Test
    public void encodesEachSentTextureAtItsTimeThenEndOfStream() {
        TestMedia.registerAvcEncoder();
        GLContext ctx = TestMedia.currentContext();
        VideoEncoder encoder = new VideoEncoder();
        // open returns 0 on success, and the encoder then holds a context of the decoder/encoder
        // kind.
        assertEquals(0, encoder.open(param(64, 32), ctx));
        assertEquals(GLContext.FOR_DECODER_ENCODER, encoder.getGLContext().getType());
        assertEquals(0, encoder.sendFrame(7, 0));
        assertEquals(0, encoder.sendFrame(7, 40));
        // Texture 0 ends the stream. It is accepted with 0, and any frame after it, here at 80 ms,
        // is refused with -88.
        assertEquals(0, encoder.sendFrame(0, 0));
        assertEquals(-88, encoder.sendFrame(7, 80));

        // The first read gives -66 instead of a packet, and the format is checked only after it.
        assertEquals(-66, encoder.receivePacket().result);
        MediaFormat format = encoder.getFormat();
        assertEquals(64, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(32, format.getInteger(MediaFormat.KEY_HEIGHT));
        // The expected bit rate is width times height times 10: 64 × 32 × 10 = 20480.
        assertEquals(64 * 32 * 10, format.getInteger(MediaFormat.KEY_BIT_RATE));
        // The two frames come out in send order with the times they were sent with, 0 and then 40
        // ms.
        for (long pts : new long[] {0, 40}) {
            VideoEncoder.Packet pkt = encoder.receivePacket();
            assertEquals(0, pkt.result);
            assertEquals(pts, pkt.pts);
        }
        VideoEncoder.Packet end = encoder.receivePacket();
        // The packet after the last frame carries the end-of-stream flag. Reading past it gives
        // -88, and once the encoder is closed receivePacket returns null.
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, end.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        assertEquals(-88, encoder.receivePacket().result);
        encoder.close();
        assertNull(encoder.receivePacket());
        ctx.destroy();
    }

    @Test
    public void refusesAMissingParameterOrContextAndAnEmptySize() {
        GLContext ctx = TestMedia.currentContext();
        assertEquals(-1, new VideoEncoder().open(null, ctx));
        assertEquals(-1, new VideoEncoder().open(param(64, 32), null));
        assertEquals(-2, new VideoEncoder().open(param(0, 32), ctx));
        ctx.destroy();
    }

    @Test
    public void opensAnHevcEncoderOnItsOwnCapabilities() {
        // Registers a shadow HEVC encoder that lists no profile levels and takes only surface
        // input, so open has to succeed from these capabilities alone.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        GLContext ctx = TestMedia.currentContext();
        VideoEncoder.OpenParam hevc = param(64, 32);
        // Sets codec to 18 instead of the default. This is the value the test pairs with the HEVC
        // encoder registered above.
        hevc.codec = 18;
        VideoEncoder encoder = new VideoEncoder();
        assertEquals(0, encoder.open(hevc, ctx));
        encoder.close();
        ctx.destroy();
    }

    @Test
    public void encodesAgainAfterEndOfStreamAndClose() {
        TestMedia.registerAvcEncoder();
        GLContext ctx = TestMedia.currentContext();
        VideoEncoder encoder = new VideoEncoder();
        assertEquals(0, encoder.open(param(64, 32), ctx));
        // Ending the stream and then closing must leave the encoder able to open again on the same
        // context and accept a new frame.
        assertEquals(0, encoder.sendFrame(0, 0));
        encoder.close();
        assertEquals(0, encoder.open(param(64, 32), ctx));
        assertEquals(0, encoder.sendFrame(7, 0));
        encoder.close();
        ctx.destroy();
    }
}
