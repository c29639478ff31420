/*
 * Exercises AudioPipe, which holds a chain of processors and buffers PCM bytes that are sent in
 * until they are read back out. Each test gets a pipe created for 44100 Hz stereo and destroyed
 * afterwards. Processors are built on the pipe's own AudioContext, configured through a Config
 * filled with setNumber, and registered under integer keys. The tests check adding, looking up and
 * deleting processors, bytes coming back as sent, and the cases the pipe refuses.
 */
package com.lorvinia.pulse.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.audio.processors.AudioPitchProcessor;
import com.lorvinia.pulse.audio.processors.AudioStretchProcessor;
import com.lorvinia.pulse.filter.FileExporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPipeTest {

    private AudioPipe pipe;

    @Before
    public void createPipe() {
        // create must succeed before the pipe accepts samples; the second test shows that a pipe
        // never created refuses them.
        pipe = new AudioPipe();
        AudioPipe.Config config = new AudioPipe.Config();
        config.sampleRate = 44100;
        config.channels = 2;
        assertTrue(pipe.create(config));
    }

    @After
    public void destroyPipe() {
        // Runs after every test, so each test starts from a new pipe.
        pipe.destory();
    }

    private static AudioSamples samples(byte[] pcm) {
        // Wraps the bytes with the pipe's own rate and channel count, giving the whole array as
        // the length.
        return new AudioSamples(pcm, pcm.length, 44100, 2, 0);
    }

    @Test
    public void samplesPassThroughTheProcessorsUnchanged() {
        AudioContext ctx = pipe.getContext();
        // getContext returns the same instance each time, and processors are built on it.
        assertSame(ctx, pipe.getContext());
        AudioProcessor pitch = new AudioProcessor(ctx, AudioPitchProcessor.TYPE_NAME);
        Config pitchConfig = new Config();
        pitchConfig.setNumber(AudioPitchProcessor.CONFIG_PITCH_TYPE, FileExporter.PITCH_TYPE_Girl);
        assertTrue(pitch.setConfig(pitchConfig));
        // The pitch type set through Config reads back through getConfig as the same int.
        assertEquals(FileExporter.PITCH_TYPE_Girl, pitch.getConfig().getIntNumber(AudioPitchProcessor.CONFIG_PITCH_TYPE));
        AudioProcessor stretch = new AudioProcessor(ctx, AudioStretchProcessor.TYPE_NAME);
        Config stretchConfig = new Config();
        stretchConfig.setNumber(AudioStretchProcessor.CONFIG_STRETCH, 1.5);
        assertTrue(stretch.setConfig(stretchConfig));

        assertTrue(pipe.addProcessor(1, pitch));
        assertTrue(pipe.addProcessor(2, stretch));
        // Deleting an existing key succeeds once; the second delete finds nothing and returns
        // false.
        assertTrue(pipe.deleteProcessor(2));
        assertFalse(pipe.deleteProcessor(2));
        assertNull(pipe.getProcessor(2));
        assertSame(pitch, pipe.getProcessor(1));

        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        assertTrue(pipe.sendAudioSamples(samples(pcm)));
        byte[] out = new byte[8];
        // Exactly the 8 bytes sent are available, and they are expected back unchanged with the
        // pitch processor still in place.
        assertTrue(pipe.receiveAudioSamples(out, 8));
        assertArrayEquals(pcm, out);
        // The test releases the processors it created itself, including stretch, which the pipe no
        // longer holds.
        pitch.release();
        stretch.release();
    }

    @Test
    public void refusesUninitialisedSamplesShortReadsAndRejectedProcessors() {
        // With no data array, isInit is false even though a length of 8 is given.
        AudioSamples none = new AudioSamples(null, 8, 44100, 2, 0);
        assertFalse(none.isInit());
        assertFalse(pipe.sendAudioSamples(none));
        // A pipe on which create was never called refuses samples.
        assertFalse(new AudioPipe().sendAudioSamples(samples(new byte[4])));

        assertTrue(pipe.sendAudioSamples(samples(new byte[] {1, 2, 3, 4})));
        byte[] out = {9, 9, 9, 9, 9, 9};
        // Asking for 6 bytes when only 4 are buffered fails and leaves out untouched.
        assertFalse(pipe.receiveAudioSamples(out, 6));
        assertArrayEquals(new byte[] {9, 9, 9, 9, 9, 9}, out);
        // The 4 buffered bytes fill the first four slots, and the rest of out keeps its 9s.
        assertTrue(pipe.receiveAudioSamples(out, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 9, 9}, out);

        // A processor made without a type name is refused, and nothing is stored under key 3.
        assertFalse(pipe.addProcessor(3, new AudioProcessor(pipe.getContext())));
        assertNull(pipe.getProcessor(3));
    }
}
