/*
 * Test helpers for the player and transcoder tests. They build MediaFormats for a video or audio
 * track with a duration in milliseconds and register those formats, with their sample bytes, with
 * Robolectric's ShadowMediaExtractor under a file's path. They also write bitmaps out as PNG files
 * and collect listener callbacks. Events receives both Player and Producer callbacks through one
 * synchronized add, which keeps each state and its time at the same index in two lists. await
 * blocks on that same monitor until a given state has arrived.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Shared set-up: media files whose tracks MediaExtractor reports, images, and an event recorder. */
public final class TestMedia {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestMedia() {
    }

    /**
     * Builds an H.264 ("video/avc") format of the given size; the duration is given in
     * milliseconds and stored in microseconds, the unit KEY_DURATION uses, so 100 ms becomes
     * 100000.
     */
    static MediaFormat video(int width, int height, long durationMs) {
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", width, height);
        f.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        return f;
    }

    /**
     * Same for an AAC ("audio/mp4a-latm") track; for example, audio(44100, 2, 200) stores a
     * duration of 200000.
     */
    static MediaFormat audio(int sampleRate, int channels, long durationMs) {
        MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
        f.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        return f;
    }

    /** Gives path these tracks, each format followed by its sample bytes. */
    static String withTracks(File path, Object... formatsAndBytes) {
        // Arguments are read in pairs, a format at each even index and its bytes at the next. An
        // odd count throws ArrayIndexOutOfBoundsException and a wrong type throws
        // ClassCastException. Each pair becomes one more track under the DataSource built from the
        // path, so an extractor opened on the returned path sees them.
        for (int i = 0; i < formatsAndBytes.length; i += 2)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.getPath()),
                    (MediaFormat) formatsAndBytes[i], (byte[]) formatsAndBytes[i + 1]);
        return path.getPath();
    }

    /** Writes bmp to path as a PNG file. */
    static String png(File path, Bitmap bmp) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The assertion fails the test if compress returns false; the quality of 100 has no
            // effect for PNG, which is lossless.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return path.getPath();
    }

    /** Records the events of a player or producer, in order, and waits for one of them. */
    public static class Events implements Player.Listener, Producer.Listener {
        /**
         * Every callback appends to both lists, so states.get(i) arrived with times.get(i); states
         * is public so tests can compare it whole.
         */
        public final List<Enum<?>> states = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        @Override
        public void onEvent(Player.State state, long time) {
            add(state, time);
        }

        @Override
        public void onEvent(Producer.State state, long time) {
            add(state, time);
        }

        /**
         * Both listener interfaces end here; because it is synchronized on this Events it pairs
         * with await, and notifyAll wakes any thread waiting there for a new state.
         */
        private synchronized void add(Enum<?> state, long time) {
            states.add(state);
            times.add(time);
            notifyAll();
        }

        /** Waits about 5 s at most for state to arrive; returns the time it came with. */
        public synchronized long await(Enum<?> state) throws InterruptedException {
            // Polls up to 500 times with wait(10), about 5 s in all; wait releases the monitor so
            // add can run in between, and any notify ends a wait early so the loop checks again.
            for (int i = 0; i < 500 && !states.contains(state); i++)
                wait(10);
            if (!states.contains(state))
                throw new AssertionError("no " + state + " in " + states);
            // With repeated states the time of the first one is returned; for example, kWRITING at
            // 0, 40 and 80 gives 0.
            return times.get(states.indexOf(state));
        }

        /**
         * How many times state was recorded, or 0 if never.
         */
        public synchronized long count(Enum<?> state) {
            return states.stream().filter(state::equals).count();
        }

        synchronized List<Enum<?>> distinct() {
            List<Enum<?>> out = new ArrayList<>();
            for (Enum<?> s : states)
                if (out.isEmpty() || out.get(out.size() - 1) != s)
                    out.add(s);
            return out;
        }
    }
}
