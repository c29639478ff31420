/*
 * Exercises AudioReader, which takes an audio track from the extractor shadow, decodes it with a
 * MediaCodec and returns PCM frames. The shadow decoder copies each packet to its output, so frame
 * i equals TestMedia sample i. To make the shadow report a new output format, the tests reach into
 * the reader's mDecoder field by reflection. The reader must then take its rate and channels from
 * that format and keep polling past the data-less polls the change causes.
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {

    @Test
    public void decodesEachPacketToPcmUntilEndOfStreamAndSeeksBack() {
        AudioReader reader = new AudioReader();
        assertEquals(0, reader.open(TestMedia.audioTrack("/read.m4a", 4)));
        assertEquals(8000, reader.getSampleRate());
        assertEquals(2, reader.getChannels());
        assertEquals(100, reader.getDuration());
        // The frame size is counted per channel in 16-bit samples: 100 bytes / 2 bytes / 2
        // channels = 25.
        assertEquals(TestMedia.SAMPLE / 2 / 2, reader.getFrameSize());
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(TestMedia.sample(i), reader.readNextFrame());
        }
        assertNull(reader.readNextFrame());

        // Seeking works even after end of stream: 50 ms is where sample 2 starts (samples are 25
        // ms long), so the last two frames come again.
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

    @Test
    public void takesRateAndChannelsFromTheDecodersNewFormat() {
        AudioReader reader = new AudioReader();
        assertEquals(0, reader.open(TestMedia.audioTrack("/mono.m4a", 4)));
        // The change is reported at the decoder's next output poll. After two reads the reader
        // must report 16 kHz mono, not the track's 8 kHz stereo.
        changeFormat(decoder(reader), 16000, 1);
        reader.readNextFrame();
        reader.readNextFrame();
        assertEquals(16000, reader.getSampleRate());
        assertEquals(1, reader.getChannels());
    }

    @Test
    public void drainsTheDecoderAfterTheEndMarkerWhenAPollBringsNoData() {
        // One-element arrays let the codec lambda reach the decoder, which exists only after open,
        // and count how many packets the codec has processed.
        ShadowMediaCodec[] decoder = new ShadowMediaCodec[1];
        int[] fed = {0};
        // Format changes reported on the third and fourth packets hold their output back.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            if (++fed[0] == 3 || fed[0] == 4) {
                changeFormat(decoder[0], 8000, 2);
            }
            out.put(in);
        }));
        AudioReader reader = new AudioReader();
        assertEquals(0, reader.open(TestMedia.audioTrack("/tail.m4a", 4)));
        decoder[0] = decoder(reader);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(TestMedia.sample(i), reader.readNextFrame());
        }
        // A further change queued here stacks with those raised by packets 3 and 4, so several
        // polls in a row bring a format and no data. The reader must still reach and return sample
        // 3, then null.
        changeFormat(decoder[0], 8000, 2);
        assertArrayEquals(TestMedia.sample(3), reader.readNextFrame());
        assertNull(reader.readNextFrame());
    }

    private static ShadowMediaCodec decoder(AudioReader reader) {
        // Gets the Robolectric shadow behind the reader's private mDecoder field, so these tests
        // depend on that field's name.
        return Shadow.extract(ReflectionHelpers.<MediaCodec>getField(reader, "mDecoder"));
    }

    /** Makes the decoder's next output poll report a new format. */
    private static void changeFormat(ShadowMediaCodec decoder, int rate, int channels) {
        // Writes ShadowMediaCodec's private pendingOutputFormat field, so this relies on the
        // shadow's internal field name.
        ReflectionHelpers.setField(decoder, "pendingOutputFormat", MediaFormat.createAudioFormat("audio/raw", rate, channels));
    }
}
