package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertEquals;

import com.lorvinia.pulse.utils.gl.GLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoReaderTest {

    @Test
    public void readsEachFrameIntoTheTextureAndSeeksToThePreviousFrame() {
        GLContext ctx = TestMedia.currentContext();
        VideoReader reader = new VideoReader();
        assertEquals(0, reader.open(TestMedia.videoTrack("/reader.mp4", 64, 32, 90, 10), ctx));
        assertEquals(32, reader.getWidth());
        assertEquals(64, reader.getHeight());
        assertEquals(100, reader.getDuration());
        assertEquals(100.0, reader.getFramerate(), 0);
        assertEquals(-2, reader.readNextFrame(0, 32, 64));
        assertEquals(0, reader.readNextFrame(7, 32, 64));
        assertEquals(10, reader.readNextFrame(7, 32, 64));

        assertEquals(50, reader.seek(55));
        for (long pts = 50; pts < 100; pts += 10) {
            assertEquals(pts, reader.readNextFrame(7, 32, 64));
        }
        assertEquals(-88, reader.readNextFrame(7, 32, 64));
        assertEquals(-88, reader.readNextFrame(7, 32, 64));
        reader.close();
        ctx.destroy();
    }
}
