package com.lorvinia.pulse.editor;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvinia.pulse.editor.clips.BubbleTextClip;
import com.lorvinia.pulse.editor.clips.Text2DClip;
import com.lorvinia.pulse.editor.effects.ColorAdjustEffect;
import com.lorvinia.pulse.editor.effects.LorviniaFilterEffect;

/** What the builders write, set on the engine's clips, layers and effects, read back by the holders. */
@RunWith(RobolectricTestRunner.class)
public class PropertyRoundTripTest {

    private EditorContext ctx;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        ctx = Timelines.editor().getContext();
    }

    @Test
    public void layerOverlayMixAndInteractionInfo() {
        ClipLayer layer = new ClipLayer(ctx, false);
        Layer.InteractionInfo plain = new Layer.InteractionInfo(layer.getProperty(Layer.PROP_INTERACTION_INFO));
        assertEquals(Arrays.asList(320, 240, 0.5, 0.5, 0.0),
                Arrays.asList(plain.width, plain.height, plain.posX, plain.posY, plain.rotation));

        Layer.OverlayPropertyBuilder overlay = new Layer.OverlayPropertyBuilder();
        overlay.holder.pzr_pan_x = 0.25;
        overlay.holder.pzr_pan_y = 0.75;
        overlay.holder.pzr_zoom = 2;
        overlay.holder.pzr_rotate = 90;
        overlay.holder.opacity = 0.5;
        overlay.holder.blend_strength = 0.125;
        layer.setProperty(Layer.PROP_OVERLAY, overlay.makeProperty());
        Layer.OverlayPropertyHolder read = new Layer.OverlayPropertyHolder(layer.getProperty(Layer.PROP_OVERLAY));
        assertEquals(Arrays.asList(0.25, 0.75, 2.0, 90.0, 0.5, 0.125), Arrays.asList(read.pzr_pan_x, read.pzr_pan_y,
                read.pzr_zoom, read.pzr_rotate, read.opacity, read.blend_strength));
        Layer.InteractionInfo info = new Layer.InteractionInfo(layer.getProperty(Layer.PROP_INTERACTION_INFO));
        assertEquals(Arrays.asList(640, 480, 0.25, 0.75, 90.0),
                Arrays.asList(info.width, info.height, info.posX, info.posY, info.rotation));

        Layer.AudioMixPropertyBuilder mix = new Layer.AudioMixPropertyBuilder();
        mix.holder.weight = 0.8;
        layer.setProperty(Layer.PROP_MIX, mix.makeProperty());
        assertEquals(0.8, new Layer.AudioMixPropertyHolder(layer.getProperty(Layer.PROP_MIX)).weight, 0);
    }

    @Test
    public void textClipsReadBackTheirParameters() {
        Text2DClip.PropertyBuilder text = new Text2DClip.PropertyBuilder();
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
        assertEquals(Arrays.asList(text.holder.text, "serif", Text2DClip.Style.UNDERLINE, Text2DClip.Alignment.RIGHT,
                0.25, 45.0, 2.0, Color.argb(128, 255, 0, 51), Color.WHITE, Color.BLUE),
                Arrays.asList(read.text, read.font, read.style, read.alignment, read.posX, read.rotate,
                        read.textScaleY, read.strokeColor, read.fillColor, read.bgColor));

        BubbleTextClip.PropertyBuilder bubble = new BubbleTextClip.PropertyBuilder();
        bubble.holder.texts.addAll(Arrays.asList("up", "do\"wn"));
        bubble.holder.scale = 1.5;
        bubble.holder.posY = 0.125;
        Clip bubbles = new Clip(ctx, BubbleTextClip.TYPE_NAME);
        bubbles.setProperty(BubbleTextClip.PROP_PARAM, bubble.makeProperty());
        BubbleTextClip.PropertyHolder back = new BubbleTextClip.PropertyHolder(bubbles.getProperty(BubbleTextClip.PROP_PARAM));
        assertEquals(Arrays.asList(bubble.holder.texts, 1.5, 0.5, 0.125),
                Arrays.asList(back.texts, back.scale, back.posX, back.posY));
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
        assertEquals(Arrays.toString(new double[] {0.5, -0.5}), Arrays.toString(items.items.get(1).values));
        assertEquals(0.25, items.items.get(0).values[0], 0);
    }
}
