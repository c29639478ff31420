/*
 * Opens the file-record mixer with a background path, channel count, sample rate and mix weight,
 * then checks that primary audio queued with sendPrimaryAudio comes back unchanged through
 * getPCMForRecord while getPCMForPlay yields silence, and that a closed mixer refuses input.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvinia.pulse.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileRecordAudioMixerTest {

    @Test
    public void mixerPlaysSilenceAndRecordsTheMicrophone() {
        FileRecordAudioMixer mixer = new FileRecordAudioMixer();
        Config config = new Config();
        config.setString(FileRecordAudioMixer.CONFIG_PATH, "/sdcard/bg.m4a");
        config.setNumber(FileRecordAudioMixer.CONFIG_CHANNELS, 2);
        config.setNumber(FileRecordAudioMixer.CONFIG_SAMPLE_RATE, 44100);
        config.setNumber(FileRecordAudioMixer.CONFIG_FILE_MIX_WEIGHT, 0.5);
        assertTrue(mixer.open(config));

        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(8, mixer.sendPrimaryAudio(pcm, 8));
        byte[] play = {9, 9, 9, 9};
        // The play buffer starts as nines, so the zero bytes afterwards prove it was overwritten
        // rather than left alone.
        assertEquals(4, mixer.getPCMForPlay(play, 4));
        assertArrayEquals(new byte[4], play);
        byte[] record = new byte[8];
        assertEquals(8, mixer.getPCMForRecord(record, 8));
        assertArrayEquals(pcm, record);
        // All eight queued bytes were read above, so a second record read finds nothing and
        // returns 0.
        assertEquals(0, mixer.getPCMForRecord(record, 8));

        mixer.close();
        // After close, sends return -1 instead of a byte count.
        assertEquals(-1, mixer.sendPrimaryAudio(pcm, 8));
    }
}
