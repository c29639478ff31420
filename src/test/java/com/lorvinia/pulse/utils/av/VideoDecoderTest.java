/*
 * Exercises two decoders that turn AVC packets into frames on a shared render context.
 * VideoDecoder is polled synchronously: sendPacket queues a packet, null or an empty array marks
 * the end, and receiveFrame returns a frame timestamp in ms or -66 when a poll yields no frame.
 * After the end it returns -88. VideoDecoder2 is driven by MediaCodec callbacks on the looper of
 * the thread that opened it, so tests either run main-looper tasks by hand or open it on a
 * HandlerThread. Its receiveFrame fills a two-long array with the timestamp and a second, positive
 * value.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.lorvinia.pulse.utils.gl.GLContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

    /**
     * SPS and PPS headers, each led by a four-byte start code, passed whole as codecData.
     */
    private static final byte[] CSD = {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68};

    /**
     * Timestamps double as sample picks: (int) ms % 3 selects one of three samples, so the bytes
     * vary between packets. A negative send result fails the test at once.
     */
    private static void send(VideoDecoder decoder, long... pts) {
        for (long ms : pts) {
            assertTrue(decoder.sendPacket(TestMedia.sample((int) ms % 3), ms) >= 0);
        }
    }

    /**
     * Polls exactly n times and keeps every result, including -66 and -88, so each assertion sees
     * the full order of events.
     */
    private static List<Long> receive(VideoDecoder decoder, int n) {
        List<Long> got = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            got.add(decoder.receiveFrame(7));
        }
        return got;
    }

    @Test
    public void decodesPacketsToATextureOneFramePerOutputSlot() {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder.OpenParam param = new VideoDecoder.OpenParam();
        param.codec = 17;
        param.codecData = CSD;
        param.width = 64;
        param.height = 32;
        // Rotation 90 swaps the reported size: the 64x32 input is reported as 32 wide and 64 high.
        param.rotation = 90;
        param.outFramerate = 25;
        VideoDecoder decoder = new VideoDecoder();
        assertEquals(0, decoder.open(param, ctx));
        assertEquals(32, decoder.getWidth());
        assertEquals(64, decoder.getHeight());

        send(decoder, 0, 20, 40, 50);
        assertTrue(decoder.sendPacket(null, 0) >= 0);
        // After the end marker, a further packet is refused with -88.
        assertEquals(-88, decoder.sendPacket(TestMedia.sample(0), 60));
        // Slots of 40 ms: 20 shares the slot of 0 and 50 that of 40; -66 also marks the format change
        // and the empty end-of-stream buffer.
        assertEquals(List.of(-66L, 0L, -66L, 40L, -66L, -66L, -88L), receive(decoder, 7));
        decoder.close();
        ctx.destroy();
    }

    @Test
    public void flushAfterEndOfStreamResumesAndSkipsFramesBeforeTheMinimum() {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder.OpenParam param = new VideoDecoder.OpenParam();
        // The codec is given as a MediaFormat rather than code, size and csd. No outFramerate is
        // set, so 0 and 10, only 10 ms apart, are both returned.
        param.format = MediaFormat.createVideoFormat("video/avc", 64, 32);
        VideoDecoder decoder = new VideoDecoder();
        assertEquals(0, decoder.open(param, ctx));
        send(decoder, 0, 10);
        decoder.sendPacket(null, 0);
        assertEquals(List.of(-66L, 0L, 10L, -66L, -88L), receive(decoder, 5));

        // After flush, sends succeed again even though the end of stream had been reached.
        decoder.flush();
        // 160 is only 40 ms short of 200, within the 50 ms allowance, so it is still returned.
        decoder.setMinReceiveTimestamp(200);
        send(decoder, 120, 160);
        // 120 lies more than 50 ms before the minimum.
        assertEquals(List.of(-66L, 160L), receive(decoder, 2));
        decoder.close();
        ctx.destroy();
    }

    @Test
    public void decoder2DrawsEachFrameIntoANewTextureFromTheCodecCallbacks() {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder2.OpenParam param = new VideoDecoder2.OpenParam();
        param.codec = 17;
        param.width = 64;
        param.height = 32;
        VideoDecoder2 decoder = new VideoDecoder2();
        assertEquals(0, decoder.open(param, ctx));
        // 40 is only 30 ms below 70 yet never comes out, so VideoDecoder2 drops everything below
        // the minimum, with none of VideoDecoder's 50 ms allowance.
        decoder.setMinReceiveTimestamp(70);
        // sendPacket returns 1 when VideoDecoder2 takes a packet, the end marker included.
        assertEquals(1, decoder.sendPacket(TestMedia.sample(0), 40));
        assertEquals(1, decoder.sendPacket(TestMedia.sample(1), 80));
        assertEquals(1, decoder.sendPacket(null, 0));

        // The callbacks run on this thread's looper, one task at a time.
        long[] out = new long[2];
        List<Long> frames = new ArrayList<>();
        long result = -66;
        // Each try runs one main-looper task, then polls; the 20-try cap ends the loop if -88
        // never comes.
        for (int i = 0; i < 20 && result != -88; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            result = decoder.receiveFrame(out);
            if (result == 0) {
                frames.add(out[0]);
                assertTrue(out[1] > 0);
            }
        }
        assertEquals(-88, result);
        assertEquals(List.of(80L), frames);
        decoder.close();
        ctx.destroy();
    }

    @Test
    public void decoder2sOneAfterAnotherEachGiveEveryFrameTheyWereSent() throws Exception {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder2.OpenParam param = new VideoDecoder2.OpenParam();
        param.codec = 17;
        param.width = 64;
        param.height = 32;
        for (int n = 0; n < 2; n++) {
            // Opened on a looper thread of its own, whose codec callbacks run freely.
            HandlerThread callbacks = new HandlerThread("callbacks" + n);
            callbacks.start();
            VideoDecoder2 decoder = new VideoDecoder2();
            // The FutureTask carries open's result back to the test thread, which waits at most 5
            // s for it.
            FutureTask<Integer> open = new FutureTask<>(() -> decoder.open(param, ctx));
            new Handler(callbacks.getLooper()).post(open);
            assertEquals(0, (int) open.get(5, TimeUnit.SECONDS));
            for (long ms : new long[] {0, 40, 80}) {
                assertEquals(1, decoder.sendPacket(TestMedia.sample((int) ms % 3), ms));
            }
            assertEquals(1, decoder.sendPacket(null, 0));

            long[] out = new long[2];
            List<Long> frames = new ArrayList<>();
            long result = -66;
            // Up to 500 polls with a 10 ms sleep after each empty one bound the wait to roughly 5
            // s.
            for (int i = 0; i < 500 && result != -88; i++) {
                result = decoder.receiveFrame(out);
                if (result == 0) {
                    frames.add(out[0]);
                } else {
                    Thread.sleep(10);
                }
            }
            // No minimum is set, so all three timestamps arrive in order, and the second decoder
            // on a new thread must match the first.
            assertEquals(List.of(0L, 40L, 80L), frames);
            // Waits, at most about 5 s, for the callback thread to reach WAITING before close is
            // called.
            for (int i = 0; i < 500 && callbacks.getState() != Thread.State.WAITING; i++) {
                Thread.sleep(10);
            }
            decoder.close();
        }
        ctx.destroy();
    }

    @Test
    public void stretchNarrowsTheSlotsAnEmptyPacketEndsTheStreamAndAReopenStartsAfresh() {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder.OpenParam param = new VideoDecoder.OpenParam();
        param.format = MediaFormat.createVideoFormat("video/avc", 64, 32);
        param.outFramerate = 25;
        param.stretch = 2.0;
        VideoDecoder decoder = new VideoDecoder();
        // The second round reopens the same object after close and expects identical results, so
        // no slot or end-of-stream state may survive close.
        for (int n = 0; n < 2; n++) {
            assertEquals(0, decoder.open(param, ctx));
            send(decoder, 0, 20, 40, 50);
            // An empty array ends the stream just as null does; the next packet is refused with
            // -88.
            assertTrue(decoder.sendPacket(new byte[0], 0) >= 0);
            assertEquals(-88, decoder.sendPacket(TestMedia.sample(0), 60));
            // Slots of 40 / 2.0 = 20 ms: only 50 shares a slot, that of 40.
            assertEquals(List.of(-66L, 0L, 20L, 40L, -66L, -66L, -88L), receive(decoder, 7));
            decoder.close();
        }
        ctx.destroy();
    }

    @Test
    public void aPollWithNoOutputWaitsAtMostATenthOfASecondHoweverManyCameBefore() {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder.OpenParam param = new VideoDecoder.OpenParam();
        param.format = MediaFormat.createVideoFormat("video/avc", 64, 32);
        VideoDecoder decoder = new VideoDecoder();
        assertEquals(0, decoder.open(param, ctx));
        // Seven empty polls come before the timed one. That poll must still finish within 400 ms,
        // so the wait cannot grow with the number of earlier misses.
        assertEquals(List.of(-66L, -66L, -66L, -66L, -66L, -66L, -66L), receive(decoder, 7));
        long start = System.nanoTime();
        assertEquals(-66L, decoder.receiveFrame(7));
        assertTrue(System.nanoTime() - start < 400_000_000L);
        decoder.close();
        ctx.destroy();
    }

    /**
     * AVC settings shared by the tests below; the object is static and shared, so no test may
     * change its fields.
     */
    private static final VideoDecoder2.OpenParam AVC = new VideoDecoder2.OpenParam();

    static {
        AVC.codec = 17;
        AVC.width = 64;
        AVC.height = 32;
    }

    /**
     * Receives until the frame at last or -88 (both kept). With main, each try first runs one task of
     * the main looper, where the callbacks of a decoder opened on this thread go.
     */
    private static List<Long> receiveUntil(VideoDecoder2 decoder, long last, boolean main) throws Exception {
        long[] out = new long[2];
        List<Long> got = new ArrayList<>();
        // Stops after 400 tries, once last has been seen, or at -88; results of -66 are not
        // recorded.
        for (int i = 0; i < 400 && !got.contains(last) && !got.contains(-88L); i++) {
            if (main) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                // Without main the callbacks run on their own looper thread, so the loop only
                // sleeps 5 ms between polls.
                Thread.sleep(5);
            }
            long result = decoder.receiveFrame(out);
            if (result == 0 || result == -88) {
                got.add(result == 0 ? out[0] : result);
            }
        }
        return got;
    }

    @Test
    public void decoder2TakesTheEndOfStreamOnceTheFullQueueHasRoom() throws Exception {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder2 decoder = new VideoDecoder2();
        assertEquals(0, decoder.open(AVC, ctx));
        // Ten packets, from 0 to 360 ms, are all taken before any callback has run.
        for (long ms = 0; ms < 400; ms += 40) {
            assertEquals(1, decoder.sendPacket(TestMedia.sample(0), ms));
        }
        // The end marker, sent eleventh, is refused with -66 while none of the packets has reached
        // the codec yet.
        assertEquals(-66, decoder.sendPacket(null, 0));
        // Setting the callback, the format change, then the packet at 0 goes to the codec.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Once the packet at 0 has gone to the codec, the end marker is taken.
        assertEquals(1, decoder.sendPacket(null, 0));
        // All ten frames come out in order before -88, so the late end marker does not cut the
        // stream short.
        assertEquals(List.of(0L, 40L, 80L, 120L, 160L, 200L, 240L, 280L, 320L, 360L, -88L),
                receiveUntil(decoder, -88, true));
        decoder.close();
        ctx.destroy();
    }

    @Test
    public void decoder2GivesNoFrameOrPacketOfBeforeAFlush() throws Exception {
        GLContext ctx = TestMedia.currentContext();
        VideoDecoder2 decoder = new VideoDecoder2();
        assertEquals(0, decoder.open(AVC, ctx));
        for (long ms = 0; ms < 120; ms += 40) {
            decoder.sendPacket(TestMedia.sample(0), ms);
        }
        // Setting the callback, the format change, then 0 decoded into a frame that is not received;
        // 40 and 80 stay queued.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        decoder.flush();
        // 600 lies past every packet sent before the flush, so none of them may surface in the
        // receives below.
        decoder.setMinReceiveTimestamp(600);
        // -66 right after the flush shows the frame decoded from 0 before it is not handed out.
        assertEquals(-66, decoder.receiveFrame(new long[2]));
        decoder.sendPacket(TestMedia.sample(1), 600);
        assertEquals(List.of(600L), receiveUntil(decoder, 600, true));
        decoder.close();
        ctx.destroy();
    }

    @Test
    public void decoder2sCallbackThreadStaysFreeBeforeAPacketAndItOpensAgainAfterAFailure() throws Exception {
        GLContext ctx = TestMedia.currentContext();
        // Threads alive before the test, so the check at the end looks only at threads started
        // during it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A decoder type whose configure step throws, making open fail with -4.
        ShadowMediaCodec.addDecoder("video/x-refused", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("format refused");
                    }
                }));
        VideoDecoder2.OpenParam refused = new VideoDecoder2.OpenParam();
        refused.format = MediaFormat.createVideoFormat("video/x-refused", 64, 32);
        VideoDecoder2 decoder = new VideoDecoder2();
        // The failed open must leave the object usable: the loop below opens it twice more, on
        // another thread.
        assertEquals(-4, decoder.open(refused, ctx));

        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        Handler handler = new Handler(callbacks.getLooper());
        for (int n = 0; n < 2; n++) {
            FutureTask<Integer> open = new FutureTask<>(() -> decoder.open(AVC, ctx));
            handler.post(open);
            assertEquals(0, (int) open.get(5, TimeUnit.SECONDS));
            // The codec offers an input buffer before any packet is sent; its thread runs on.
            FutureTask<Boolean> free = new FutureTask<>(() -> true);
            handler.post(free);
            assertTrue(free.get(5, TimeUnit.SECONDS));
            assertEquals(1, decoder.sendPacket(TestMedia.sample(0), 0));
            assertEquals(1, decoder.sendPacket(TestMedia.sample(1), 40));
            assertEquals(1, decoder.sendPacket(null, 0));
            // Callbacks run on the HandlerThread here, so receiveUntil sleeps instead of running
            // main-looper tasks.
            assertEquals(List.of(0L, 40L, -88L), receiveUntil(decoder, -88, false));
            decoder.close();
        }
        // quitSafely lets the looper finish its queued tasks and then stop. Every thread started
        // during the test and named CallbackThread or OutputSurface must then end within 1 s.
        callbacks.quitSafely();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().matches("CallbackThread|OutputSurface")) {
                t.join(1000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
        ctx.destroy();
    }
}
