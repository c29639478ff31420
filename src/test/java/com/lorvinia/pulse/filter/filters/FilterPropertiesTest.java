/*
 * Sets filter parameters through their Java property builders and reads state back through
 * getProperty into the matching holder or InteractionInfo types. Each filter is created on the
 * context of a pipe that is created before and destroyed after every test. The interaction info is
 * derived by the filter from its parameters or configuration, so these checks show which input
 * fields reach which layout fields, and the text holders show that strings with quotes,
 * backslashes and line breaks survive the round trip.
 */
package com.lorvinia.pulse.filter.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.filter.Filter;
import com.lorvinia.pulse.filter.FilterPipe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Filter state read back through getProperty into the Java holders. */
@RunWith(RobolectricTestRunner.class)
public class FilterPropertiesTest {

    private FilterPipe pipe;

    @Before
    public void createPipe() {
        pipe = new FilterPipe();
        pipe.create();
    }

    @After
    public void destroyPipe() {
        pipe.destroy();
    }

    /**
     * Builds a filter of the given type on the pipe's context and fails the test at once if
     * setProperty rejects the parameters, so every later read is from a filter that accepted them.
     */
    private Filter filterWith(String type, String field, Property parameters) {
        Filter filter = new Filter(pipe.getContext(), type);
        assertTrue(filter.setProperty(field, parameters));
        return filter;
    }

    @Test
    public void stickerLayoutComesFromItsPanAndRotation() {
        LorviniaStickerFilter.PropertyBuilder builder = new LorviniaStickerFilter.PropertyBuilder();
        builder.pzr_pan_x = 0.25;
        builder.pzr_pan_y = 0.75;
        builder.pzr_rotate = 30;
        Filter sticker = filterWith(LorviniaStickerFilter.TYPE_NAME, LorviniaStickerFilter.PROP_PARAM, builder.makeProperty());

        // The sticker's pan becomes the position and its rotation the rotation: 0.25, 0.75 and 30
        // read back unchanged.
        LorviniaStickerFilter.InteractionInfo info =
                new LorviniaStickerFilter.InteractionInfo(sticker.getProperty(LorviniaStickerFilter.PROP_INTERACTION_INFO));
        assertEquals(0.25, info.posX, 1e-9);
        assertEquals(0.75, info.posY, 1e-9);
        assertEquals(30, info.rotation, 1e-9);
    }

    @Test
    public void simpleTextReadsBackWhatWasSet() {
        SimpleTextFilter.PropertyHolder set = new SimpleTextFilter.PropertyHolder();
        set.font = "Optima";
        // The text mixes escaped quotes, a backslash and a newline; got.text must equal it
        // exactly, so none of them may be lost or doubled in serialisation.
        set.text = "say \"hi\"\\\nbye";
        set.posX = 0.2;
        set.rotate = 45;
        set.textScaleY = 2;
        set.alignment = SimpleTextFilter.Alignment.RIGHT;
        // An alpha of 128 checks that the stroke colour keeps its alpha through the round trip,
        // not just its RGB.
        set.strokeColor = Color.argb(128, 1, 2, 3);
        set.fillColor = Color.RED;
        set.bgColor = Color.BLUE;
        Filter text = filterWith(SimpleTextFilter.TYPE_NAME, SimpleTextFilter.PROP_PARAM,
                new SimpleTextFilter.PropertyBuilder(set).makeProperty());

        SimpleTextFilter.PropertyHolder got = new SimpleTextFilter.PropertyHolder(text.getProperty(SimpleTextFilter.PROP_PARAM));
        assertEquals(set.font, got.font);
        assertEquals(set.text, got.text);
        assertEquals(0.2, got.posX, 1e-9);
        assertEquals(2, got.textScaleY, 1e-9);
        assertEquals(SimpleTextFilter.Alignment.RIGHT, got.alignment);
        assertEquals(set.strokeColor, got.strokeColor);
        assertEquals(Color.RED, got.fillColor);
        assertEquals(Color.BLUE, got.bgColor);

        // The interaction info reports posX and rotate from the same parameters: 0.2 and 45.
        SimpleTextFilter.InteractionInfo info = new SimpleTextFilter.InteractionInfo(text.getProperty(SimpleTextFilter.PROP_INTERACTION_INFO));
        assertEquals(0.2, info.posX, 1e-9);
        assertEquals(45, info.rotation, 1e-9);
    }

    @Test
    public void bubbleTextLayoutComesFromItsParameters() throws Exception {
        BubbleTextFilter.PropertyBuilder builder = new BubbleTextFilter.PropertyBuilder();
        builder.holder.posY = 0.6;
        builder.holder.rotate = -10;
        builder.holder.scale = 0.5;
        builder.holder.texts.add("one\ntwo");
        Filter bubble = filterWith(BubbleTextFilter.TYPE_NAME, BubbleTextFilter.PROP_PARAM, builder.makeProperty());

        BubbleTextFilter.InteractionInfo info = new BubbleTextFilter.InteractionInfo(bubble.getProperty(BubbleTextFilter.PROP_INTERACTION_INFO));
        assertEquals(0.6, info.posY, 1e-9);
        assertEquals(-10, info.rotation, 1e-9);
        assertEquals(0.5, info.scale, 1e-9);
        // No text rectangles are reported for this bubble even though one text was added.
        assertTrue(info.rects.isEmpty());
    }

    @Test
    public void jigsawLayoutIsItsModel() {
        String model = "{\"model-info\":{\"model-width\":1920,\"model-height\":1080,\"pits-count\":2},"
                + "\"layers\":[{\"index\":1,\"layer-type\":1,\"rotation\":90,\"dsc-rect\":[0.5,0,0.5,0.5],\"path\":\"a.png\"},"
                + "{\"index\":2,\"layer-type\":2,\"rotation\":0,\"dsc-rect\":[0,0,0.5,0.5],\"text\":\"Hello\"}]}";
        Filter jigsaw = new Filter(pipe.getContext(), JigsawFilter.TYPE_NAME);
        Config config = new Config();
        // The model is given as inline JSON through the Config rather than through a property;
        // setConfig accepts it and the layout is built from it.
        config.setNumber(JigsawFilter.CONFIG_MODEL_TYPE, JigsawFilter.TYPE_JSON);
        config.setString(JigsawFilter.CONFIG_MODEL_JSON, model);
        assertTrue(jigsaw.setConfig(config));

        JigsawFilter.InteractionInfo info = new JigsawFilter.InteractionInfo(jigsaw.getProperty(JigsawFilter.PROP_INTERACTION_INFO));
        assertEquals(1920, info.modelWidth);
        assertEquals(2, info.pitsCount);
        assertEquals(2, info.layerInfos.size());
        // For the first layer, [0.5, 0, 0.5, 0.5] becomes left 0.5, top 0, right 0.5 + 0.5 = 1 and
        // bottom 0 + 0.5 = 0.5.
        assertEquals(90, info.layerInfos.get(0).rotation);
        // dsc-rect is [x, y, width, height].
        assertEquals(new RectF(0.5f, 0, 1, 0.5f), info.layerInfos.get(0).dsc_rect);
        assertEquals("a.png", info.layerInfos.get(0).path);
        // The image layer carries a path and no text; the text layer carries its text.
        assertNull(info.layerInfos.get(0).text);
        assertEquals("Hello", info.layerInfos.get(1).text);
    }

    @Test
    public void imageEffectArgumentsReadBackAsAMap() {
        LorviniaImageFilter.MapPropertyBuilder set = new LorviniaImageFilter.MapPropertyBuilder();
        set.pars.put("strength", 0.5);
        set.pars.put("blur_size", 2.0);
        Filter effect = filterWith(LorviniaImageFilter.TYPE_NAME, LorviniaImageFilter.PROP_PARAM, set.makeProperty());

        LorviniaImageFilter.MapPropertyBuilder got =
                new LorviniaImageFilter.MapPropertyBuilder(effect.getProperty(LorviniaImageFilter.PROP_PARAM));
        // Reading the parameter property into a new MapPropertyBuilder must rebuild the whole map:
        // same keys, same values, nothing extra.
        assertEquals(set.pars, got.pars);
    }
}
