/*
 * Drives VideoReader under Robolectric over short files made by TestMedia.videoTrack, decoding
 * each frame into texture 7 of a GLContext. readNextFrame returns the decoded frame's time in ms
 * or a negative code: -2 for texture 0, and -88 on every call once the frames run out. seek
 * returns the time of the frame that reading resumes from. The second test also checks that close
 * can run twice and that the reader reopens the same file from its first frame.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvinia.pulse.utils.gl.GLContext;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoReaderTest {

    @Test
    public void readsEachFrameIntoTheTextureAndSeeksToThePreviousFrame() {
        GLContext ctx = TestMedia.currentContext();
        VideoReader reader = new VideoReader();
        // With 90 passed to videoTrack, the reader reports the sizes swapped, 32 wide and 64 high.
        // The frames are 10 ms apart, giving a duration of 100 and 100 frames per second.
        assertEquals(0, reader.open(TestMedia.videoTrack("/reader.mp4", 64, 32, 90, 10), ctx));
        assertEquals(32, reader.getWidth());
        assertEquals(64, reader.getHeight());
        assertEquals(100, reader.getDuration());
        assertEquals(100.0, reader.getFramerate(), 0);
        assertEquals(-2, reader.readNextFrame(0, 32, 64));
        assertEquals(0, reader.readNextFrame(7, 32, 64));
        assertEquals(10, reader.readNextFrame(7, 32, 64));

        // Seeking to 55 ms lands on the frame at 50, the one before it, and reading then continues
        // 50, 60, 70, 80, 90.
        assertEquals(50, reader.seek(55));
        for (long pts = 50; pts < 100; pts += 10) {
            assertEquals(pts, reader.readNextFrame(7, 32, 64));
        }
        assertEquals(-88, reader.readNextFrame(7, 32, 64));
        assertEquals(-88, reader.readNextFrame(7, 32, 64));
        reader.close();
        ctx.destroy();
    }

    @Test
    public void closeReleasesEverySurfaceAndTheReaderOpensAgainFromTheStart() throws Exception {
        GLContext ctx = TestMedia.currentContext();
        String path = TestMedia.videoTrack("/again.mp4", 64, 32, 0, 2);
        // Threads alive before the reader opens are excluded, so only the OutputSurface threads it
        // started have to end within a second.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        VideoReader reader = new VideoReader();
        for (int n = 0; n < 2; n++) {
            assertEquals(0, reader.open(path, ctx));
            assertEquals(0, reader.readNextFrame(7, 64, 32));
            assertEquals(10, reader.readNextFrame(7, 64, 32));
            assertEquals(-88, reader.readNextFrame(7, 64, 32));
            reader.close();
            // A second close must not throw, and open must still work on the next pass.
            reader.close();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("OutputSurface")) {
                t.join(1000);
                assertFalse(t.isAlive());
            }
        }
        ctx.destroy();
    }
}
