/*
 * Plays, through VideoPlayer, a file registered with a 300 ms, 64 x 48 video track and a 200 ms
 * stereo audio track, then checks the Player events and their times. open wires a TestMedia.Events
 * listener and an OutputConfig in before opening, so every event from the open onwards is
 * recorded. With a framerate of 50, each kPLAYING event comes 20 ms after the last, which lets the
 * tests count frames. rangeStart and rangeDuration limit where playback starts and ends.
 */
package com.lorvinia.pulse;

import static com.lorvinia.pulse.Player.State.kAUDIO_EOS;
import static com.lorvinia.pulse.Player.State.kDO_PAUSE;
import static com.lorvinia.pulse.Player.State.kDO_PLAY;
import static com.lorvinia.pulse.Player.State.kDO_PREVIEW;
import static com.lorvinia.pulse.Player.State.kDO_SEEK;
import static com.lorvinia.pulse.Player.State.kEOS;
import static com.lorvinia.pulse.Player.State.kPLAYING;
import static com.lorvinia.pulse.Player.State.kREADY;
import static com.lorvinia.pulse.Player.State.kVIDEO_EOS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The listener and config are set before open, so events reported while the file opens are
     * already recorded when open returns.
     */
    private VideoPlayer open(TestMedia.Events events, Player.OutputConfig config) throws Exception {
        String path = TestMedia.withTracks(tmp.newFile("in.mp4"),
                TestMedia.video(64, 48, 300), new byte[16], TestMedia.audio(44100, 2, 200), new byte[8]);
        VideoPlayer player = new VideoPlayer();
        player.setListener(events);
        player.setOutputConfig(config);
        assertTrue(player.open(path));
        return player;
    }

    /**
     * 50 frames per second gives one frame every 1000 / 50 = 20 ms.
     */
    private static Player.OutputConfig fps50() {
        Player.OutputConfig config = new Player.OutputConfig();
        config.framerate = 50;
        return config;
    }

    @Test
    public void playsToTheEndOfItsLongestTrack() throws Exception {
        TestMedia.Events events = new TestMedia.Events();
        VideoPlayer player = open(events, fps50());
        // The longer of the two tracks sets the duration: 300 ms of video against 200 ms of audio.
        assertEquals(300, player.getDuration());
        assertTrue(player.play());
        assertEquals(300, events.await(kEOS));
        // kEOS is expected only after both tracks have reported their own end.
        assertEquals(Arrays.asList(kREADY, kDO_PLAY, kPLAYING, kVIDEO_EOS, kAUDIO_EOS, kEOS), events.distinct());
        List<Long> frames = playingTimes(events);
        // 300 ms at 20 ms a frame gives 15 frames, at 0, 20, ..., 280; none is played at 300
        // itself.
        assertEquals(15, frames.size());
        for (int i = 0; i < frames.size(); i++)
            assertEquals(20L * i, (long) frames.get(i));
        player.close();
        // After close, the player refuses to play and reports no duration.
        assertFalse(player.play());
        assertEquals(0, player.getDuration());
    }

    @Test
    public void seeksPreviewsPausesAndPlaysTheConfiguredRange() throws Exception {
        TestMedia.Events events = new TestMedia.Events();
        Player.OutputConfig config = fps50();
        // Playback is limited to the span from 100 to 160 ms of the file.
        config.rangeStart = 100;
        config.rangeDuration = 60;
        VideoPlayer player = open(events, config);
        // These calls are made back to back and only awaited afterwards; 250 lies inside the 300
        // ms file, while 301 lies past it and is refused at once.
        assertTrue(player.seekTo(250));
        assertTrue(player.previewFrame(120));
        assertFalse(player.seekTo(301));
        assertTrue(player.pause());
        // The kDO_SEEK and kDO_PREVIEW events carry the times that were requested.
        assertEquals(250, events.await(kDO_SEEK));
        assertEquals(120, events.await(kDO_PREVIEW));
        events.await(kDO_PAUSE);

        assertTrue(player.play());
        // Play resumes from the previewed 120 ms and ends at rangeStart + rangeDuration = 160, so
        // only the frames at 120 and 140 play.
        assertEquals(160, events.await(kEOS));
        assertEquals(Arrays.asList(120L, 140L), playingTimes(events));
        player.close();
    }

    /**
     * states and times are parallel lists, so index i gives the time of the i-th event.
     */
    private static List<Long> playingTimes(TestMedia.Events events) {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < events.states.size(); i++)
            if (events.states.get(i) == kPLAYING)
                out.add(events.times.get(i));
        return out;
    }

    @Test
    public void opensNoFileWithoutMediaTracks() throws Exception {
        VideoPlayer player = new VideoPlayer();
        // An empty file has no registered tracks and a null path is refused too, leaving play
        // false and the duration at 0.
        assertFalse(player.open(tmp.newFile("empty.mp4").getPath()));
        assertFalse(player.open(null));
        assertFalse(player.play());
        assertEquals(0, player.getDuration());
    }
}
