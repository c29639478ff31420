/*
 * Round-trips editor properties. A PropertyBuilder's holder fields are filled, makeProperty writes
 * them out, and the result is set on a Clip, ClipLayer or Effect made on the editor context. A
 * PropertyHolder or InteractionInfo then reads it back. The interaction tests show how size and
 * position follow from those parameters against a 320 x 240 canvas: zoom and scale multiply the
 * width and height, pan becomes the position and rotate becomes the rotation. Fields left unset
 * come back as defaults, such as 0.5 for positions and strengths.
 */
package com.lorvinia.pulse.editor;

import static com.lorvinia.pulse.PropertyJson.object;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvinia.pulse.editor.clips.AnimationTextClip;
import com.lorvinia.pulse.editor.clips.BubbleTextClip;
import com.lorvinia.pulse.editor.clips.GraffitiClip;
import com.lorvinia.pulse.editor.clips.Text2DClip;
import com.lorvinia.pulse.editor.effects.CanvasResizeEffect;
import com.lorvinia.pulse.editor.effects.ColorAdjustEffect;
import com.lorvinia.pulse.editor.effects.LorviniaFilterEffect;
import com.lorvinia.pulse.editor.effects.LorviniaParticleEffect;
import com.lorvinia.pulse.editor.effects.MosaicEffect;
import com.lorvinia.pulse.editor.effects.VideoMatteEffect;

/** What the builders write, set on the engine's clips, layers and effects, read back by the holders. */
@RunWith(RobolectricTestRunner.class)
public class PropertyRoundTripTest {

    private EditorContext ctx;

    @Before
    public void setUp() {
        // Fixes the default locale for every test; the last test changes it and puts its own saved
        // value back.
        Locale.setDefault(Locale.US);
        // Every clip, layer and effect below is made on this editor context.
        ctx = Timelines.editor().getContext();
    }

    @Test
    public void layerOverlayMixAndInteractionInfo() {
        ClipLayer layer = new ClipLayer(ctx, false);
        Layer.InteractionInfo plain = new Layer.InteractionInfo(layer.getProperty(Layer.PROP_INTERACTION_INFO));
        // Without an overlay, the layer covers the whole 320 x 240 canvas, centred at 0.5, 0.5 and
        // unrotated.
        assertEquals(Arrays.asList(320, 240, 0.5, 0.5, 0.0),
                Arrays.asList(plain.width, plain.height, plain.posX, plain.posY, plain.rotation));

        Layer.OverlayPropertyBuilder overlay = new Layer.OverlayPropertyBuilder();
        overlay.holder.pzr_pan_x = 0.25;
        overlay.holder.pzr_pan_y = 0.75;
        overlay.holder.pzr_zoom = 2;
        overlay.holder.pzr_rotate = 90;
        overlay.holder.opacity = 0.5;
        overlay.holder.blend_strength = 0.125;
        // The overlay is written as one property and read back field by field; the interaction
        // info is derived from it rather than set separately.
        layer.setProperty(Layer.PROP_OVERLAY, overlay.makeProperty());
        Layer.OverlayPropertyHolder read = new Layer.OverlayPropertyHolder(layer.getProperty(Layer.PROP_OVERLAY));
        assertEquals(Arrays.asList(0.25, 0.75, 2.0, 90.0, 0.5, 0.125), Arrays.asList(read.pzr_pan_x, read.pzr_pan_y,
                read.pzr_zoom, read.pzr_rotate, read.opacity, read.blend_strength));
        Layer.InteractionInfo info = new Layer.InteractionInfo(layer.getProperty(Layer.PROP_INTERACTION_INFO));
        // A zoom of 2 doubles 320 x 240 to 640 x 480, the pans become the position and pzr_rotate
        // becomes the rotation; opacity and blend strength have no effect here.
        assertEquals(Arrays.asList(640, 480, 0.25, 0.75, 90.0),
                Arrays.asList(info.width, info.height, info.posX, info.posY, info.rotation));

        Layer.AudioMixPropertyBuilder mix = new Layer.AudioMixPropertyBuilder();
        mix.holder.weight = 0.8;
        layer.setProperty(Layer.PROP_MIX, mix.makeProperty());
        // The mix weight reads back exactly, with a delta of 0.
        assertEquals(0.8, new Layer.AudioMixPropertyHolder(layer.getProperty(Layer.PROP_MIX)).weight, 0);
    }

    @Test
    public void textClipsReadBackTheirParameters() {
        Text2DClip.PropertyBuilder text = new Text2DClip.PropertyBuilder();
        // A line break and double quotes, which the writer must escape for the text to survive the
        // round trip.
        text.holder.text = "two\n\"lines\"";
        text.holder.font = "serif";
        text.holder.style = Text2DClip.Style.UNDERLINE;
        text.holder.alignment = Text2DClip.Alignment.RIGHT;
        text.holder.posX = 0.25;
        text.holder.rotate = 45;
        text.holder.textScaleY = 2;
        text.holder.strokeColor = Color.argb(128, 255, 0, 51);
        text.holder.bgColor = Color.BLUE;
        Clip clip = new Clip(ctx, Text2DClip.TYPE_NAME);
        clip.setProperty(Text2DClip.PROP_PARAM, text.makeProperty());
        Text2DClip.PropertyHolder read = new Text2DClip.PropertyHolder(clip.getProperty(Text2DClip.PROP_PARAM));
        // fillColor is never set and reads back as Color.WHITE; the half-transparent stroke colour
        // keeps its alpha of 128.
        assertEquals(Arrays.asList(text.holder.text, "serif", Text2DClip.Style.UNDERLINE, Text2DClip.Alignment.RIGHT,
                0.25, 45.0, 2.0, Color.argb(128, 255, 0, 51), Color.WHITE, Color.BLUE),
                Arrays.asList(read.text, read.font, read.style, read.alignment, read.posX, read.rotate,
                        read.textScaleY, read.strokeColor, read.fillColor, read.bgColor));

        BubbleTextClip.PropertyBuilder bubble = new BubbleTextClip.PropertyBuilder();
        // The quote inside the second string also has to survive the round trip.
        bubble.holder.texts.addAll(Arrays.asList("up", "do\"wn"));
        bubble.holder.scale = 1.5;
        bubble.holder.posY = 0.125;
        Clip bubbles = new Clip(ctx, BubbleTextClip.TYPE_NAME);
        bubbles.setProperty(BubbleTextClip.PROP_PARAM, bubble.makeProperty());
        BubbleTextClip.PropertyHolder back = new BubbleTextClip.PropertyHolder(bubbles.getProperty(BubbleTextClip.PROP_PARAM));
        // posX is unset and reads back as 0.5.
        assertEquals(Arrays.asList(bubble.holder.texts, 1.5, 0.5, 0.125),
                Arrays.asList(back.texts, back.scale, back.posX, back.posY));
    }

    @Test
    public void textClipsAndEffectsGiveTheInteractionInfoOfTheirParameters() {
        Text2DClip.PropertyBuilder text = new Text2DClip.PropertyBuilder();
        text.holder.posX = 0.25;
        text.holder.rotate = 30;
        text.holder.textScaleY = 0.5;
        Clip clip = new Clip(ctx, Text2DClip.TYPE_NAME);
        clip.setProperty(Text2DClip.PROP_PARAM, text.makeProperty());
        Text2DClip.InteractionInfo info = new Text2DClip.InteractionInfo(clip.getProperty(Text2DClip.PROP_INTERACTION_INFO));
        assertEquals(Arrays.asList(320, 120, 0.25, 0.5, 30.0),
                Arrays.asList(info.width, info.height, info.posX, info.posY, info.rotation));

        // The canvas is 320 x 240; a box of half of it, centred, has one row a text.
        BubbleTextClip.PropertyBuilder bubble = new BubbleTextClip.PropertyBuilder();
        bubble.holder.texts.addAll(Arrays.asList("up", "down"));
        bubble.holder.scale = 0.5;
        Clip bubbles = new Clip(ctx, BubbleTextClip.TYPE_NAME);
        bubbles.setProperty(BubbleTextClip.PROP_PARAM, bubble.makeProperty());
        BubbleTextClip.InteractionInfo items =
                new BubbleTextClip.InteractionInfo(bubbles.getProperty(BubbleTextClip.PROP_INTERACTION_INFO));
        // A scale of 0.5 gives 320 x 0.5 = 160 by 240 x 0.5 = 120.
        assertEquals(Arrays.asList(160, 120, 0.5), Arrays.asList(items.width, items.height, items.scale));
        assertEquals("down", items.items.get(1).text);
        // The 160 x 120 box centred on the canvas runs from x 80 to 240 and from y 60 to 180. Each
        // of the two texts gets a 60 px row, so the second one spans y 120 to 180.
        assertEquals(new RectF(80, 120, 240, 180), items.items.get(1).rect);

        CanvasResizeEffect.PropertyBuilder resize = new CanvasResizeEffect.PropertyBuilder();
        resize.holder.zoom = 2;
        resize.holder.panX = 0.75;
        resize.holder.rotate = 90;
        Effect canvas = new Effect(ctx, CanvasResizeEffect.TYPE_NAME);
        canvas.setProperty(CanvasResizeEffect.PROP_PARAM, resize.makeProperty());
        CanvasResizeEffect.InteractionInfo box =
                new CanvasResizeEffect.InteractionInfo(canvas.getProperty(CanvasResizeEffect.PROP_INTERACTION_INFO));
        // As with the overlay, a zoom of 2 gives 640 x 480 and panX becomes posX; the unset panY
        // gives 0.5.
        assertEquals(Arrays.asList(640, 480, 0.75, 0.5, 90.0), Arrays.asList(box.width, box.height, box.posX, box.posY, box.rotation));

        VideoMatteEffect.PropertyBuilder matte = new VideoMatteEffect.PropertyBuilder();
        matte.holder.center.set(0.25f, 0.75f);
        matte.holder.rotate = 45;
        matte.holder.invert = true;
        matte.holder.radius = 0.125;
        Effect mask = new Effect(ctx, VideoMatteEffect.TYPE_NAME);
        mask.setProperty(VideoMatteEffect.PROP_PARAM, matte.makeProperty());
        VideoMatteEffect.InteractionInfo shape =
                new VideoMatteEffect.InteractionInfo(mask.getProperty(VideoMatteEffect.PROP_INTERACTION_INFO));
        // The matte's centre comes back as floats and the other values as doubles; width is unset
        // and reads 1.0.
        assertEquals(Arrays.asList(0.25f, 0.75f, 45.0, true, 0.125, 1.0),
                Arrays.asList(shape.center.x, shape.center.y, shape.rotate, shape.inv, shape.radius, shape.width));
    }

    @Test
    public void effectsReadBackObjectAndArrayParameters() {
        LorviniaFilterEffect.PropertyBuilder filter = new LorviniaFilterEffect.PropertyBuilder();
        filter.holder.begin = 100;
        filter.holder.end = 900;
        filter.holder.strength = 0.75;
        Effect effect = new Effect(ctx, LorviniaFilterEffect.TYPE_NAME);
        effect.setProperty(LorviniaFilterEffect.PROP_PARAM, filter.makeProperty());
        LorviniaFilterEffect.PropertyHolder read =
                new LorviniaFilterEffect.PropertyHolder(effect.getProperty(LorviniaFilterEffect.PROP_PARAM));
        // begin and end come back as longs, and strength as a double.
        assertEquals(Arrays.asList(100L, 900L, 0.75), Arrays.asList(read.begin, read.end, read.strength));

        ColorAdjustEffect.PropertyBuilder color = new ColorAdjustEffect.PropertyBuilder();
        color.holder.items.add(new ColorAdjustEffect.PropertyItem("brightness", 0.25));
        color.holder.items.add(new ColorAdjustEffect.PropertyItem("white-balance", 0.5, -0.5));
        Effect adjust = new Effect(ctx, ColorAdjustEffect.TYPE_NAME);
        adjust.setProperty(ColorAdjustEffect.PROP_PARAM, color.makeProperty());
        ColorAdjustEffect.PropertyHolder items =
                new ColorAdjustEffect.PropertyHolder(adjust.getProperty(ColorAdjustEffect.PROP_PARAM));
        assertEquals(2, items.items.size());
        assertEquals("white-balance", items.items.get(1).name);
        // Multi-valued items keep their order and both values; Arrays.toString compares the double
        // arrays by content.
        assertEquals(Arrays.toString(new double[] {0.5, -0.5}), Arrays.toString(items.items.get(1).values));
        assertEquals(0.25, items.items.get(0).values[0], 0);
    }

    @Test
    public void buildersWriteJsonNumbersWhateverTheDefaultLocale() {
        // Saved and restored in finally, so a failure here cannot leave the German locale in place
        // for other tests.
        Locale before = Locale.getDefault();
        try {
            // In the German locale, a default-locale formatter writes 1.5 as 1,5, so each value
            // below reads back only if the builder writes numbers with a dot.
            Locale.setDefault(Locale.GERMANY);
            Layer.OverlayPropertyBuilder overlay = new Layer.OverlayPropertyBuilder();
            overlay.holder.pzr_zoom = 1.5;
            assertEquals(1.5, new Layer.OverlayPropertyHolder(overlay.makeProperty()).pzr_zoom, 0);
            Text2DClip.PropertyBuilder text = new Text2DClip.PropertyBuilder();
            text.holder.posX = 0.25;
            assertEquals(0.25, new Text2DClip.PropertyHolder(text.makeProperty()).posX, 0);
            BubbleTextClip.PropertyBuilder bubble = new BubbleTextClip.PropertyBuilder();
            bubble.holder.scale = 1.5;
            assertEquals(1.5, new BubbleTextClip.PropertyHolder(bubble.makeProperty()).scale, 0);

            AnimationTextClip.PropertyBuilder anim = new AnimationTextClip.PropertyBuilder();
            anim.holder.text = "t";
            anim.holder.alignment = AnimationTextClip.Alignment.LEFT;
            anim.holder.fonts.add("/f.ttf");
            anim.holder.fontScale = 1.5;
            anim.holder.background = new AnimationTextClip.Background();
            anim.holder.shadow = new AnimationTextClip.Shadow();
            anim.holder.shadow.blur = 0.5;
            AnimationTextClip.Animator animator = new AnimationTextClip.Animator();
            animator.path = "/a";
            animator.end = 2.5;
            anim.holder.animators.add(animator);
            AnimationTextClip.PropertyHolder animBack = new AnimationTextClip.PropertyHolder(anim.makeProperty());
            assertEquals(Arrays.asList(1.5, 0.5, 2.5),
                    Arrays.asList(animBack.fontScale, animBack.shadow.blur, animBack.animators.get(0).end));

            GraffitiClip.PropertyBuilder graffiti = new GraffitiClip.PropertyBuilder();
            // object parses the builder's output so that single fields can be read by key; the
            // graffiti append and extend properties are checked on their pos-x and pos-y.
            assertEquals(0.25, object(graffiti.makeAppendProperty(0.25f, 0, 0, 1, 1)).getDouble("pos-x"), 0);
            assertEquals(0.25, object(graffiti.makeExtendProperty(0, 0.25f, 1)).getDouble("pos-y"), 0);
            GraffitiClip.GraffitiPath path = new GraffitiClip.GraffitiPath();
            path.paths.add(new PointF(0.25f, 0));
            graffiti.holder.graffitiPaths.add(path);
            assertEquals(0.25, object(graffiti.makeProperty()).getJSONArray("paths").getJSONObject(0)
                    .getJSONArray("pos").getJSONObject(0).getDouble("x"), 0);

            CanvasResizeEffect.PropertyBuilder resize = new CanvasResizeEffect.PropertyBuilder();
            resize.holder.panX = 0.25;
            assertEquals(0.25, new CanvasResizeEffect.PropertyHolder(resize.makeProperty()).panX, 0);
            // The same panX is checked again with the BLUR and IMAGE background types, since the
            // output is rebuilt for each type.
            resize.holder.type = CanvasResizeEffect.BackgroundType.BLUR;
            assertEquals(0.25, new CanvasResizeEffect.PropertyHolder(resize.makeProperty()).panX, 0);
            resize.holder.type = CanvasResizeEffect.BackgroundType.IMAGE;
            assertEquals(0.25, new CanvasResizeEffect.PropertyHolder(resize.makeProperty()).panX, 0);
            ColorAdjustEffect.PropertyBuilder color = new ColorAdjustEffect.PropertyBuilder();
            color.holder.items.add(new ColorAdjustEffect.PropertyItem("brightness", 0.25));
            color.holder.items.add(new ColorAdjustEffect.PropertyItem("white-balance", 0.5, -0.5));
            ColorAdjustEffect.PropertyHolder items = new ColorAdjustEffect.PropertyHolder(color.makeProperty());
            assertEquals(Arrays.asList(0.25, -0.5), Arrays.asList(items.items.get(0).values[0], items.items.get(1).values[1]));
            LorviniaFilterEffect.PropertyBuilder filter = new LorviniaFilterEffect.PropertyBuilder();
            // Strength is not set here, so the default 0.5 must also be written in a parseable
            // form.
            assertEquals(0.5, new LorviniaFilterEffect.PropertyHolder(filter.makeProperty()).strength, 0);

            LorviniaParticleEffect.PropertyBuilder particle = new LorviniaParticleEffect.PropertyBuilder();
            particle.holder.trajectory.add(new LorviniaParticleEffect.PropertyHolder.PosInfo(10, 0.25, 0.75));
            // The trajectory point's position is written as an array, with 0.25 at index 0.
            assertEquals(0.25, object(particle.makeProperty()).getJSONArray("trajectory").getJSONObject(0)
                    .getJSONArray("pos").getDouble(0), 0);
            assertEquals(0.5, new LorviniaParticleEffect.PropertyHolder(particle.makeProperty()).scale, 0);
            LorviniaParticleEffect.ParticlePosPropertyBuilder pos = new LorviniaParticleEffect.ParticlePosPropertyBuilder();
            pos.posY = 0.25;
            // The particle position array keeps posY at index 1.
            assertEquals(0.25, object(pos.makeProperty()).getJSONArray("pos").getDouble(1), 0);
            MosaicEffect.PropertyBuilder mosaic = new MosaicEffect.PropertyBuilder();
            MosaicEffect.MosaicPath stroke = new MosaicEffect.MosaicPath();
            stroke.thickness = 1.5;
            stroke.points.add(new PointF(0.25f, 0));
            mosaic.holder.mosaicPaths.add(stroke);
            // Paths and rectangles are written out through separate builder methods, and the same
            // holder type reads each one back.
            MosaicEffect.MosaicPath strokeBack = new MosaicEffect.PropertyHolder(mosaic.makePathProperty()).mosaicPaths.get(0);
            assertEquals(Arrays.asList(1.5, 0.25f), Arrays.asList(strokeBack.thickness, strokeBack.points.get(0).x));
            mosaic.holder.mosaicRects.add(new MosaicEffect.MosaicRect());
            mosaic.holder.mosaicRects.get(0).degree = 1.5f;
            assertEquals(1.5f, new MosaicEffect.PropertyHolder(mosaic.makeRectProperty()).mosaicRects.get(0).degree, 0);
        } finally {
            Locale.setDefault(before);
        }
    }
}
