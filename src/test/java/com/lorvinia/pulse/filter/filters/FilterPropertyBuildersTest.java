/*
 * Serialises each filter's property builder and parses the result with org.json through the
 * PropertyJson helpers object and array, comparing numbers with assertNumbers. Builders whose
 * public fields map one to one onto JSON keys are checked generically by assertWritesFields, which
 * fills every numeric field with a distinct value and requires exactly those keys and values; the
 * others are checked by hand for renamed keys, converted values, defaults and text escaping.
 */
package com.lorvinia.pulse.filter.filters;

import static com.lorvinia.pulse.PropertyJson.array;
import static com.lorvinia.pulse.PropertyJson.assertNumbers;
import static com.lorvinia.pulse.PropertyJson.object;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.RectF;

import com.lorvinia.pulse.Property;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filters' property builders, read back with org.json. */
@RunWith(RobolectricTestRunner.class)
public class FilterPropertyBuildersTest {

    @Test
    public void faceBuildersWriteEveryFieldUnderItsOwnName() throws Exception {
        Object[] builders = {new LorviniaBeautFaceV2Filter.PropertyBuilder(), new LorviniaFaceEditPlasticFilter.PropertyBuilder(),
                new LorviniaFacePlasticFilter.PropertyBuilder(), new LorviniaReshapeFilter.PropertyBuilder(),
                new LorviniaCosmeticFilter.PropertyBuilder()};
        // A null key means the fields sit at the top level of the JSON object.
        for (Object builder : builders)
            assertWritesFields(builder, null);
    }

    @Test
    public void imageBuildersWriteTheirArgs() throws Exception {
        Object[] sameNamed = {new LorviniaImageFilter.SkinNaturalColorPropertyBuilder(), new LorviniaImageFilter.SkinHazyColorPropertyBuilder(),
                new LorviniaImageFilter.SkinNaturalPropertyBuilder(), new LorviniaImageFilter.SkinHazyPropertyBuilder(),
                new LorviniaImageFilter.HDRPropertyBuilder(), new LorviniaImageFilter.SharpenPropertyBuilder()};
        // These builders nest their fields under "args", with each key named after its field.
        for (Object builder : sameNamed)
            assertWritesFields(builder, "args");

        LorviniaImageFilter.GaussianPropertyBuilder gaussian = new LorviniaImageFilter.GaussianPropertyBuilder();
        gaussian.strength = 0.25;
        // This key is not named after its field: strength is written as blur_size.
        assertEquals(0.25, object(gaussian.makeProperty()).getJSONObject("args").getDouble("blur_size"), 0);

        LorviniaImageFilter.AperturePropertyBuilder aperture = new LorviniaImageFilter.AperturePropertyBuilder();
        aperture.degree = 0.25;
        aperture.color = 0x80ff0000;
        JSONObject apertureArgs = object(aperture.makeProperty()).getJSONObject("args");
        // The degree is transformed rather than copied: 0.25 goes in and -90 comes out.
        assertEquals(-90, apertureArgs.getDouble("degree"), 0);
        // center was never set, so 0.5, 0.5 is the builder's default.
        assertNumbers(apertureArgs.getJSONArray("center"), 0.5, 0.5);
        // 0x80ff0000 splits into alpha 0x80 and red 0xff; each channel is written as a fraction of
        // 255 in R, G, B, A order: 1, 0, 0 and 128 / 255.
        assertNumbers(apertureArgs.getJSONArray("mask_color"), 1, 0, 0, 128 / 255.0);

        LorviniaImageFilter.MapPropertyBuilder map = new LorviniaImageFilter.MapPropertyBuilder();
        map.pars.put("a", 0.5);
        map.pars.put("b", 2.0);
        JSONObject mapArgs = object(map.makeProperty()).getJSONObject("args");
        // Only the map's own entries appear under args, two of them, with their values unchanged.
        assertEquals(2, mapArgs.length());
        assertEquals(0.5, mapArgs.getDouble("a"), 0);
        assertEquals(2.0, mapArgs.getDouble("b"), 0);
    }

    @Test
    public void layoutBuildersWriteSizesPlacesAndLayers() {
        AspectRatioFilter.PropertyBuilder ratio = new AspectRatioFilter.PropertyBuilder();
        ratio.widthRatio = 16;
        ratio.heightRatio = 9;
        // The ratio builder writes a bare two-element array, not an object.
        assertNumbers(array(ratio.makeProperty()), 16, 9);

        CanvasResizeFilter.PropertyBuilder canvas = new CanvasResizeFilter.PropertyBuilder();
        canvas.color = 0x80112233;
        canvas.zoom = 2;
        JSONObject color = object(canvas.makeProperty());
        assertEquals("color", color.getString("t"));
        // The ARGB int 0x80112233 is written as #RRGGBBAA: red 11, green 22, blue 33, then the
        // alpha 80 moved to the end.
        assertEquals("#11223380", color.getString("v"));
        assertEquals(2, color.getJSONObject("pzr").getDouble("z"), 0);
        canvas.type = CanvasResizeFilter.BackgroundType.BLUR;
        JSONObject blur = object(canvas.makeProperty());
        assertEquals("blur", blur.getString("t"));
        // With the blur type, t becomes "blur" and v holds the number 0.5, which the test never
        // set, so it is the builder's default.
        assertEquals(0.5, blur.getDouble("v"), 0);

        LorviniaStickerFilter.PropertyBuilder sticker = new LorviniaStickerFilter.PropertyBuilder();
        sticker.pzr_pan_x = 0.25;
        sticker.pzr_rotate = 90;
        JSONObject pzr = object(sticker.makeProperty()).getJSONObject("pzr");
        // Only the x pan was set; the y pan of 0.5 is the default.
        assertNumbers(pzr.getJSONArray("p"), 0.25, 0.5);
        assertEquals(90, pzr.getDouble("r"), 0);

        JigsawFilter.PropertyBuilder jigsaw = new JigsawFilter.PropertyBuilder();
        for (int i = 0; i < 2; i++) {
            JigsawFilter.ImageLayerInfo layer = new JigsawFilter.ImageLayerInfo();
            layer.index = i;
            layer.path = "/p" + i + ".jpg";
            layer.padding.set(1, 2, 3, 4);
            jigsaw.holder.layerInfos.add(layer);
        }
        JSONArray layers = object(jigsaw.makeProperty()).getJSONArray("layers");
        assertEquals(2, layers.length());
        assertEquals("/p1.jpg", layers.getJSONObject(1).getString("path"));
        // Padding keeps its four values in order, 1, 2, 3, 4; the background colour, never set,
        // defaults to opaque white as 0–255 channels.
        assertNumbers(layers.getJSONObject(1).getJSONArray("padding"), 1, 2, 3, 4);
        assertNumbers(object(jigsaw.makeBackgroundColorProperty()).getJSONArray("color"), 255, 255, 255, 255);

        SimultaneouslyFilter.PropertyBuilder dual = new SimultaneouslyFilter.PropertyBuilder();
        dual.holder.enable_play = true;
        dual.holder.current_pos = 1500;
        dual.holder.video_dst_rect = new RectF(0.5f, 0, 1, 0.5f);
        dual.holder.camera_bound_color = Color.RED;
        // One builder yields three separate properties from the same holder: playback state, seek
        // position and rectangles.
        assertEquals(true, object(dual.makeProperty()).getBoolean("enable-play"));
        assertEquals(1500, object(dual.makeSeekProperty()).getInt("current-pos"));
        JSONObject rects = object(dual.makeRectProperty());
        // The RectF with left 0.5, top 0, right 1, bottom 0.5 is written as x, y, width, height:
        // 0.5, 0, 1 − 0.5 = 0.5 and 0.5 − 0 = 0.5.
        assertNumbers(rects.getJSONArray("video-dst-rect"), 0.5, 0, 0.5, 0.5);
        // first-layer was never set, so "camera" is the default.
        assertEquals("camera", rects.getString("first-layer"));
        // Color.RED comes out as 0–255 channels 255, 0, 0, 255, unlike the 0–1 fractions of the
        // aperture mask.
        assertNumbers(rects.getJSONObject("camera-bound").getJSONArray("color"), 255, 0, 0, 255);
    }

    @Test
    public void textBuildersEscapeTheirText() {
        SimpleTextFilter.PropertyBuilder simple = new SimpleTextFilter.PropertyBuilder();
        simple.holder.text = "say \"hi\"\r\nC:\\dir";
        simple.holder.alignment = SimpleTextFilter.Alignment.RIGHT;
        simple.holder.strokeColor = Color.argb(10, 20, 30, 40);
        simple.holder.posX = 0.25;
        SimpleTextFilter.PropertyHolder back = new SimpleTextFilter.PropertyHolder(simple.makeProperty());
        // Reading back turns "\r\n" into "\n" while the quotes and the backslash survive
        // unchanged.
        assertEquals("say \"hi\"\nC:\\dir", back.text);
        assertEquals(SimpleTextFilter.Alignment.RIGHT, back.alignment);
        assertEquals(Color.argb(10, 20, 30, 40), back.strokeColor);
        assertEquals(0.25, back.posX, 0);

        BubbleTextFilter.PropertyBuilder bubble = new BubbleTextFilter.PropertyBuilder();
        bubble.holder.texts.addAll(Arrays.asList("one\ntwo", "\"q\"", "\\o/\r\t"));
        bubble.holder.scale = 2;
        JSONObject bubbleV = object(bubble.makeProperty());
        assertEquals(2, bubbleV.getDouble("txt-scale"), 0);
        assertEquals("one\ntwo", bubbleV.getJSONArray("texts").getString(0));
        assertEquals("\"q\"", bubbleV.getJSONArray("texts").getString(1));
        // Bubble texts keep "\r" and "\t" exactly; unlike the simple text, carriage returns are
        // not dropped.
        assertEquals("\\o/\r\t", bubbleV.getJSONArray("texts").getString(2));
    }

    @Test
    public void colorBuildersWriteTheirValues() {
        ColorAdjustFilter.PropertyBuilder adjust = new ColorAdjustFilter.PropertyBuilder();
        assertEquals(0, array(adjust.makeProperty()).length());
        adjust.items.add(new ColorAdjustFilter.PropertyItem(ColorAdjustFilter.PROP_TYPE_Brightness, 0.2));
        // Each item writes its name under "n" and its arguments as an array under "a", one value
        // for brightness and two for white balance.
        adjust.items.add(new ColorAdjustFilter.PropertyItem(ColorAdjustFilter.PROP_TYPE_WhiteBalance, 0.25, 0.75));
        JSONArray items = array(adjust.makeProperty());
        assertEquals("brightness", items.getJSONObject(0).getString("n"));
        assertNumbers(items.getJSONObject(0).getJSONArray("a"), 0.2);
        assertEquals("white-balance", items.getJSONObject(1).getString("n"));
        assertNumbers(items.getJSONObject(1).getJSONArray("a"), 0.25, 0.75);

        ColorCorrectionFilter.PropertyBuilder correction = new ColorCorrectionFilter.PropertyBuilder();
        for (int i = 0; i < 12; i++)
            correction.args[i] = i / 4f;
        JSONArray args = array(correction.makeProperty());
        assertEquals(12, args.length());
        for (int i = 0; i < 12; i++)
            assertEquals(i / 4.0, args.getDouble(i), 0);
    }

    /** Sets each numeric field of builder to a value of its own; the JSON (under key, if given) must hold exactly those. */
    private static void assertWritesFields(Object builder, String key) throws Exception {
        // Insertion order keeps the checks below in field order, so the first failure names the
        // earliest mismatching field.
        Map<String, Double> set = new LinkedHashMap<>();
        int n = 0;
        for (Field f : builder.getClass().getFields()) {
            // n counts every public field, skipped ones included, so each numeric field gets a
            // value no other field has.
            n++;
            // A double field gets n / 8, for example 0.375 for the third field; int and long
            // fields get n itself.
            if (f.getType() == double.class) f.setDouble(builder, n / 8.0);
            else if (f.getType() == int.class) f.setInt(builder, n);
            else if (f.getType() == long.class) f.setLong(builder, n);
            else continue;
            set.put(f.getName(), ((Number) f.get(builder)).doubleValue());
        }
        // makeProperty is found and called by reflection because the builders are held as plain
        // Object.
        JSONObject json = object((Property) builder.getClass().getMethod("makeProperty").invoke(builder));
        if (key != null)
            json = json.getJSONObject(key);
        String name = builder.getClass().getName();
        // Equal counts plus the per-key checks below mean the JSON holds no key beyond the numeric
        // fields.
        assertEquals(name + " keys", set.size(), json.length());
        for (Map.Entry<String, Double> e : set.entrySet())
            assertEquals(name + "." + e.getKey(), e.getValue(), json.getDouble(e.getKey()), 0);
    }
}
