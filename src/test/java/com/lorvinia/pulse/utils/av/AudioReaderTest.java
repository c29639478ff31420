package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {

    @Test
    public void decodesEachPacketToPcmUntilEndOfStreamAndSeeksBack() {
        AudioReader reader = new AudioReader();
        assertEquals(0, reader.open(TestMedia.audioTrack("/read.m4a", 4)));
        assertEquals(8000, reader.getSampleRate());
        assertEquals(2, reader.getChannels());
        assertEquals(100, reader.getDuration());
        assertEquals(TestMedia.SAMPLE / 2 / 2, reader.getFrameSize());
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(TestMedia.sample(i), reader.readNextFrame());
        }
        assertNull(reader.readNextFrame());

        assertEquals(50, reader.seekTo(50));
        assertArrayEquals(TestMedia.sample(2), reader.readNextFrame());
        assertArrayEquals(TestMedia.sample(3), reader.readNextFrame());
        assertNull(reader.readNextFrame());
        reader.close();
    }

    @Test
    public void refusesAFileWithoutAudio() {
        assertEquals(-1, new AudioReader().open(TestMedia.videoTrack("/silent.mp4", 64, 32, 0, 1)));
    }
}
