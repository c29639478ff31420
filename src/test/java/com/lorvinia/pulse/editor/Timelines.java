/*
 * Static helpers shared by the editor tests. They build a created 320x240, 1000 ms editor, clips
 * and effects whose configs come from alternating key/value arguments, and main clip layers filled
 * from position 1. They also register fake media files with Robolectric's media extractor so that
 * file clips can read a format.
 */
package com.lorvinia.pulse.editor;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import com.lorvinia.pulse.Config;

/** Builds the small editors and timelines the editor tests share. */
final class Timelines {

    private Timelines() {
    }

    /**
     * Tests read the initial_duration of 1000 ms from a player opened before build; no frame rate
     * or channel count is set, so those take the editor's defaults.
     */
    static VideoEditor editor() {
        VideoEditor.OpenConfig cfg = new VideoEditor.OpenConfig();
        cfg.width = 320;
        cfg.height = 240;
        cfg.initial_duration = 1000;
        VideoEditor editor = new VideoEditor();
        editor.create(cfg);
        return editor;
    }

    /** A clip of type with the given config pairs (key, number or string, ...). */
    static Clip clip(EditorContext ctx, String type, Object... config) {
        Clip clip = new Clip(ctx, type);
        clip.setConfig(config(config));
        return clip;
    }

    static Effect effect(EditorContext ctx, String type, Object... config) {
        Effect effect = new Effect(ctx, type);
        effect.setConfig(config(config));
        return effect;
    }

    /**
     * Arguments alternate key and value; a String value goes to setString and any other Number is
     * stored as a double, so 500 reads back through getIntNumber, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Config config(Object... pairs) {
        Config c = new Config();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof String)
                c.setString((String) pairs[i], (String) pairs[i + 1]);
            else
                c.setNumber((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        }
        return c;
    }

    /** A clip layer holding clips at positions 1, 2, ... */
    static ClipLayer layer(EditorContext ctx, Clip... clips) {
        // Positions start at i + 1 because position 0 is refused, and the layer is always created
        // as a main layer.
        ClipLayer layer = new ClipLayer(ctx, true);
        for (int i = 0; i < clips.length; i++)
            layer.addClip(i + 1, clips[i]);
        return layer;
    }

    /** Registers a media file at path with a track of mime and the given format pairs. */
    static void media(String path, String mime, long durationMs, Object... pairs) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        // MediaFormat durations are in microseconds, hence the * 1000; every extra value must be
        // an Integer, or the cast throws.
        f.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        for (int i = 0; i < pairs.length; i += 2)
            f.setInteger((String) pairs[i], (Integer) pairs[i + 1]);
        // The 16-byte array is the sample data of the one track registered for this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[16]);
    }
}
