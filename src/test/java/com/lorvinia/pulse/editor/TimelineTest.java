/*
 * Runs the editor's timeline model under Robolectric and checks it through its public getters:
 * clips of every type, effect lists, clip layers, compositions, copies made from models, stream
 * info and the transform-mode arithmetic. setUp gives each test a fresh 320x240, 1000 ms editor,
 * and every clip, effect and layer is built against that editor's context using the Timelines
 * helpers. Together the tests fix the position rules, where index 0 and below are refused. They
 * also fix that a copy made from a model is independent of its source, and how trims and start
 * offsets turn into durations.
 */
package com.lorvinia.pulse.editor;

import static com.lorvinia.pulse.editor.Timelines.clip;
import static com.lorvinia.pulse.editor.Timelines.config;
import static com.lorvinia.pulse.editor.Timelines.effect;
import static com.lorvinia.pulse.editor.Timelines.layer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvinia.pulse.AudioStreamInfo;
import com.lorvinia.pulse.Blob;
import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.VideoStreamInfo;
import com.lorvinia.pulse.editor.clips.AnimationTextClip;
import com.lorvinia.pulse.editor.clips.AudioFileClip;
import com.lorvinia.pulse.editor.clips.BubbleTextClip;
import com.lorvinia.pulse.editor.clips.GifClip;
import com.lorvinia.pulse.editor.clips.GraffitiClip;
import com.lorvinia.pulse.editor.clips.ImageClip;
import com.lorvinia.pulse.editor.clips.SilenceClip;
import com.lorvinia.pulse.editor.clips.Text2DClip;
import com.lorvinia.pulse.editor.clips.VideoFileClip;
import com.lorvinia.pulse.editor.clips.VideoReverseFileClip;
import com.lorvinia.pulse.editor.effects.AudioFadeEffect;
import com.lorvinia.pulse.editor.effects.CropEffect;
import com.lorvinia.pulse.editor.effects.VideoTransformEffect;
import com.lorvinia.pulse.editor.effects.VideoTransformEffect.ModeTransfer;
import com.lorvinia.pulse.editor.effects.VideoTrimEffect;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * Recreated before every test so layers added by one test never show up in another; ctx is the
     * context every object in the test is bound to.
     */
    private VideoEditor editor;
    private EditorContext ctx;

    @Before
    public void setUp() {
        editor = Timelines.editor();
        ctx = editor.getContext();
    }

    @Test
    public void clipsOfEveryKindKeepTheirTypeConfigAndProperties() {
        // Every type gets both a path key and a duration key, so this checks only that config
        // values are stored and read back as given for each type, and that activate succeeds for
        // all ten.
        for (String type : Arrays.asList(VideoFileClip.TYPE_NAME, VideoReverseFileClip.TYPE_NAME, ImageClip.TYPE_NAME,
                GifClip.TYPE_NAME, AudioFileClip.TYPE_NAME, SilenceClip.TYPE_NAME, Text2DClip.TYPE_NAME,
                AnimationTextClip.TYPE_NAME, BubbleTextClip.TYPE_NAME, GraffitiClip.TYPE_NAME)) {
            Clip clip = clip(ctx, type, VideoFileClip.CONFIG_PATH, "/m/" + type, SilenceClip.CONFIG_DURATION, 500);
            assertEquals(type, clip.getType());
            assertEquals("/m/" + type, clip.getConfig().getString(VideoFileClip.CONFIG_PATH));
            assertEquals(500, clip.getConfig().getIntNumber(SilenceClip.CONFIG_DURATION));
            assertTrue(clip.activate());
        }
        // A blob set through setConfig comes back as the same bytes through getBuffer; a 2x2
        // ARGB_8888 bitmap keeps the data small.
        Clip image = new Clip(ctx, ImageClip.TYPE_NAME);
        Config blob = new Config();
        Blob bitmap = Blob.wrap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        blob.setBlob(ImageClip.CONFIG_BLOB, bitmap);
        assertTrue(image.setConfig(blob));
        assertArrayEquals(bitmap.data(), image.getConfig().getBuffer(ImageClip.CONFIG_BLOB));

        Clip graffiti = new Clip(ctx, GraffitiClip.TYPE_NAME);
        // Arguments are x, y, color, path width and path index, as in graffitiWritesItsStrokes;
        // the stored property is compared by its toString, and a key that was never set reads back
        // as null.
        Property stroke = new GraffitiClip.PropertyBuilder().makeAppendProperty(0.25f, 0.5f, Color.RED, 3, 1);
        assertTrue(graffiti.setProperty(GraffitiClip.PROP_APPEND_PARAM, stroke));
        assertEquals(stroke.toString(), graffiti.getProperty(GraffitiClip.PROP_APPEND_PARAM).toString());
        assertNull(graffiti.getProperty(GraffitiClip.PROP_DELETE_PARAM));
    }

    @Test
    public void effectListsOfClipsLayersAndCompositions() {
        Clip clip = new Clip(ctx, VideoFileClip.TYPE_NAME);
        ClipLayer layer = layer(ctx, clip);
        // The same add, get and delete rules are checked on all three owners of an Effects list: a
        // clip, a clip layer and the video composition.
        for (Effects effects : Arrays.asList(clip.effects(), layer.effects(), editor.videoComposition().effects())) {
            Effect crop = effect(ctx, CropEffect.TYPE_NAME, CropEffect.CONFIG_LEFT, 0.25);
            Effect trim = effect(ctx, VideoTrimEffect.TYPE_NAME, VideoTrimEffect.CONFIG_END, 100);
            // Effect indexes start at 1; adding at index 0 is refused (the effect offered there is
            // also one that already sits at index 2).
            assertTrue(effects.add(1, crop));
            assertTrue(effects.add(2, trim));
            assertFalse(effects.add(0, trim));
            assertEquals(CropEffect.TYPE_NAME, effects.get(1).getType());
            assertEquals(0.25, effects.get(1).getConfig().getNumber(CropEffect.CONFIG_LEFT), 0);
            // A second delete of the same index fails, so only the trim at index 2 is left in
            // getAll.
            assertTrue(effects.delete(1));
            assertFalse(effects.delete(1));
            assertEquals(Collections.singleton(2), effects.getAll().keySet());
        }
        // An effect built on the context of a different, never-created editor is refused by this
        // clip's list.
        assertFalse(clip.effects().add(1, new Effect(new VideoEditor().getContext(), AudioFadeEffect.TYPE_NAME)));
    }

    @Test
    public void clipLayerKeepsClipsByPositionAndTransitionsByClip() {
        // The constructor's boolean is what CONFIG_MAIN_LAYER reports in the layer's config.
        ClipLayer main = new ClipLayer(ctx, true);
        assertTrue(main.getConfig().getBoolean(Layer.CONFIG_MAIN_LAYER));
        assertFalse(new ClipLayer(ctx, false).getConfig().getBoolean(Layer.CONFIG_MAIN_LAYER));
        Clip a = new Clip(ctx, ImageClip.TYPE_NAME), b = new Clip(ctx, ImageClip.TYPE_NAME);
        // Clip positions also start at 1, and moveClip or deleteClip fail on an empty position;
        // deleting position 1 leaves b at 2 instead of shifting it down.
        assertFalse(main.addClip(0, a));
        assertTrue(main.addClip(1, a));
        assertTrue(main.addClip(2, b));
        assertFalse(main.deleteClip(3));
        assertFalse(main.moveClip(1, 3));
        assertTrue(main.deleteClip(1));
        assertSame(b, main.getClip(2));
        assertEquals(Collections.singleton(2), main.getAllClips().keySet());

        // Transitions are keyed by the clip position they belong to; NAME_WipeUp is stored as the
        // string wipe-up and the duration as a long, hence 400L in the comparison.
        assertTrue(main.setTransition(2, new ClipLayer.Transition(400, ClipLayer.Transition.NAME_WipeUp)));
        ClipLayer.Transition t = main.getTransition(2);
        assertEquals(Arrays.asList(400L, "wipe-up"), Arrays.asList(t.duration, t.name));
        assertNull(main.getTransition(1));
        assertTrue(main.unsetTransition(2));
        assertNull(main.getTransition(2));
    }

    @Test
    public void compositionStacksLayersAboveZeroOnly() {
        Composition comp = editor.videoComposition();
        ClipLayer low = new ClipLayer(ctx, true), high = new ClipLayer(ctx, false);
        // Layer indexes must be positive, so both 0 and -1 are refused.
        assertFalse(comp.addLayer(0, low));
        assertFalse(comp.addLayer(-1, low));
        assertTrue(comp.addLayer(1, low));
        assertTrue(comp.addLayer(2, high));
        // swapLayer exchanges the two indexes and fails when either one is empty, leaving no entry
        // at 5; after the swap, high is at 1 and low is at 2.
        assertTrue(comp.swapLayer(1, 2));
        assertSame(high, comp.getAllLayers().get(1));
        assertFalse(comp.swapLayer(1, 5));
        assertFalse(comp.getAllLayers().containsKey(5));
        assertFalse(comp.deleteLayer(5));
        // deleteLayer works by layer object or by index, and returns false for a layer that was
        // never added or was already removed, so after low goes, deleting index 1 empties the
        // composition.
        assertFalse(comp.deleteLayer(new ClipLayer(ctx, false)));
        assertTrue(comp.deleteLayer(low));
        assertFalse(comp.deleteLayer(low));
        assertTrue(comp.deleteLayer(1));
        assertTrue(comp.getAllLayers().isEmpty());
    }

    @Test
    public void modelsCopyClipsEffectsAndLayers() {
        // getModel captures type, config, properties and effects; a Clip built from it has an
        // equal config and the property serialised as {"v":0.5}, and changing the copy's config
        // leaves the original at 300.
        Clip clip = clip(ctx, SilenceClip.TYPE_NAME, SilenceClip.CONFIG_DURATION, 300);
        clip.setProperty("gain", new Property(0.5));
        clip.effects().add(1, effect(ctx, AudioFadeEffect.TYPE_NAME));
        Model model = clip.getModel();
        Clip copy = new Clip(ctx, model);
        assertEquals(SilenceClip.TYPE_NAME, copy.getType());
        assertEquals(clip.getConfig(), copy.getConfig());
        assertEquals("{\"v\":0.5}", copy.getProperty("gain").toString());
        copy.setConfig(config(SilenceClip.CONFIG_DURATION, 100));
        assertEquals(300, clip.getConfig().getIntNumber(SilenceClip.CONFIG_DURATION));

        // setModel accepts only a model of the same type: another silence clip takes it, while an
        // image clip and an effect's model are refused; the Clip constructor throws on an effect
        // model, which Effect copies fine.
        Clip other = new Clip(ctx, SilenceClip.TYPE_NAME);
        assertTrue(other.setModel(model));
        assertEquals(clip.getConfig(), other.getConfig());
        assertFalse(new Clip(ctx, ImageClip.TYPE_NAME).setModel(model));
        Effect fade = effect(ctx, AudioFadeEffect.TYPE_NAME, "in", 20);
        assertFalse(other.setModel(fade.getModel()));
        assertThrows(RuntimeException.class, () -> new Clip(ctx, fade.getModel()));
        Effect fadeCopy = new Effect(ctx, fade.getModel());
        assertEquals(AudioFadeEffect.TYPE_NAME, fadeCopy.getType());
        assertEquals(fade.getConfig(), fadeCopy.getConfig());

        // Clips of 300 ms and 200 ms give the layer 500 ms; the copy still reports 500 after the
        // original loses clip 2, so newLayer builds an independent layer, and it returns null for
        // a clip's model or for 0.
        ClipLayer layer = layer(ctx, clip, clip(ctx, SilenceClip.TYPE_NAME, SilenceClip.CONFIG_DURATION, 200));
        layer.setConfig(config(Layer.CONFIG_BLEND_MODE, Layer.BLEND_MODE_Screen));
        Layer layerCopy = Layer.newLayer(ctx, layer.getModel());
        assertEquals(Layer.BLEND_MODE_Screen, layerCopy.getConfig().getString(Layer.CONFIG_BLEND_MODE));
        assertEquals(500, layerCopy.getStreamInfo().duration);
        layer.deleteClip(2);
        assertEquals(500, layerCopy.getStreamInfo().duration);
        assertNull(Layer.newLayer(ctx, clip.getModel()));
        assertNull(Layer.newLayer(ctx, 0));
    }

    @Test
    public void streamInfoComesFromTheClipsSource() {
        // Registers fake media with Robolectric's extractor: 800 ms of 640x480 video at 24 fps,
        // and 600 ms of stereo audio at 8000 Hz.
        Timelines.media("/m/v.mp4", "video/avc", 800, MediaFormat.KEY_WIDTH, 640, MediaFormat.KEY_HEIGHT, 480,
                MediaFormat.KEY_FRAME_RATE, 24);
        Timelines.media("/m/a.m4a", "audio/mp4a-latm", 600, MediaFormat.KEY_CHANNEL_COUNT, 2,
                MediaFormat.KEY_SAMPLE_RATE, 8000);
        Clip video = clip(ctx, VideoFileClip.TYPE_NAME, VideoFileClip.CONFIG_PATH, "/m/v.mp4",
                VideoFileClip.CONFIG_TRIM_DURATION, 300);
        // The origin info describes the whole 800 ms file, while getStreamInfo reports the 300 ms
        // left after the trim.
        VideoStreamInfo origin = (VideoStreamInfo) video.getOriginStreamInfo();
        assertEquals(Arrays.asList(640, 480, 24.0, 800L), Arrays.asList(origin.width, origin.height, origin.framerate, origin.duration));
        assertEquals(300, video.getStreamInfo().duration);

        Clip audio = clip(ctx, AudioFileClip.TYPE_NAME, AudioFileClip.CONFIG_PATH, "/m/a.m4a",
                AudioFileClip.CONFIG_TRIM_START, 100);
        // Trimming 100 ms from the start of the 600 ms file leaves 500 ms, and at 8000 Hz that is
        // 8000 * 500 / 1000 = 4000 samples.
        AudioStreamInfo info = (AudioStreamInfo) audio.getStreamInfo();
        assertEquals(Arrays.asList(2, 8000, 4000, 500L), Arrays.asList(info.channels, info.sampleRate, info.sampleCount, info.duration));

        // An image clip with no source takes the editor's 320x240 size and its configured 200 ms.
        VideoStreamInfo image = (VideoStreamInfo) clip(ctx, ImageClip.TYPE_NAME, ImageClip.CONFIG_DURATION, 200).getStreamInfo();
        assertEquals(Arrays.asList(320, 240, 200L), Arrays.asList(image.width, image.height, image.duration));
        ClipLayer layer = layer(ctx, audio);
        // A start position of 50 delays the layer's content, so its duration becomes 50 + 500 =
        // 550.
        layer.setConfig(config(Layer.CONFIG_START_POS, 50));
        assertEquals(550, ((AudioStreamInfo) layer.getStreamInfo()).duration);
    }

    @Test
    public void modeTransferComposesFlipsAndQuarterTurns() {
        assertEquals(VideoTransformEffect.MODE_HFlip, new ModeTransfer(VideoTransformEffect.MODE_None).ApplyMirror());
        // One ModeTransfer keeps its state between calls: None, flipped, gives VFlip; mirrored,
        // 180; turned clockwise, 270; and ApplyRotate(false) takes 270 back to 180, the
        // counter-clockwise direction.
        ModeTransfer t = new ModeTransfer(VideoTransformEffect.MODE_None);
        assertEquals(VideoTransformEffect.MODE_VFlip, t.ApplyFlip());
        assertEquals(VideoTransformEffect.MODE_180, t.ApplyMirror());
        assertEquals(VideoTransformEffect.MODE_270, t.ApplyRotateCW());
        assertEquals(VideoTransformEffect.MODE_180, t.ApplyRotate(false));
        // Flipping a 90-degree mode gives VFlip270.
        assertEquals(VideoTransformEffect.MODE_VFlip270, new ModeTransfer(VideoTransformEffect.MODE_90).ApplyFlip());
        // Four counter-clockwise quarter turns return to VFlip90, and none of the three turns
        // before that lands on it.
        ModeTransfer turns = new ModeTransfer(VideoTransformEffect.MODE_VFlip90);
        for (int i = 0; i < 3; i++)
            assertNotEquals(VideoTransformEffect.MODE_VFlip90, turns.ApplyRotateCCW());
        assertEquals(VideoTransformEffect.MODE_VFlip90, turns.ApplyRotateCCW());
        // A mode name the transfer doesn't know yields null.
        assertNull(new ModeTransfer("sideways").ApplyMirror());
    }
}
