/*
 * Round-trip tests for the clips' property builders: each builder's holder is filled and made into
 * a Property. The result is read back either through the matching PropertyHolder or as JSON
 * through PropertyJson.object. The cases fix which values survive the trip, including quotes,
 * newlines and other control characters in text. They also fix which keys are written, how colors
 * are laid out and how lists are ordered.
 */
package com.lorvinia.pulse.editor.clips;

import static com.lorvinia.pulse.PropertyJson.assertNumbers;
import static com.lorvinia.pulse.PropertyJson.object;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clips' property builders, read back with org.json and through their own holders. */
@RunWith(RobolectricTestRunner.class)
public class ClipPropertyBuildersTest {

    @Test
    public void textClipsComeBackThroughTheirHolders() {
        Text2DClip.PropertyBuilder text2d = new Text2DClip.PropertyBuilder();
        // Quotes and a newline in the text check that it is escaped when written and restored when
        // read.
        text2d.holder.text = "line \"one\"\ntwo";
        text2d.holder.style = Text2DClip.Style.UNDERLINE;
        text2d.holder.bgColor = Color.argb(10, 20, 30, 40);
        text2d.holder.textScaleY = 2;
        Text2DClip.PropertyHolder text2dBack = new Text2DClip.PropertyHolder(text2d.makeProperty());
        assertEquals("line \"one\"\ntwo", text2dBack.text);
        assertEquals(Text2DClip.Style.UNDERLINE, text2dBack.style);
        assertEquals(Color.argb(10, 20, 30, 40), text2dBack.bgColor);
        assertEquals(2, text2dBack.textScaleY, 0);

        BubbleTextClip.PropertyBuilder bubble = new BubbleTextClip.PropertyBuilder();
        // A \r\n pair comes back as a plain \n, while the quotes come back unchanged.
        bubble.holder.texts.addAll(Arrays.asList("a\r\nb", "\"c\""));
        bubble.holder.rotate = 30;
        BubbleTextClip.PropertyHolder bubbleBack = new BubbleTextClip.PropertyHolder(bubble.makeProperty());
        assertEquals(Arrays.asList("a\nb", "\"c\""), bubbleBack.texts);
        assertEquals(30, bubbleBack.rotate, 0);

        AnimationTextClip.PropertyBuilder anim = new AnimationTextClip.PropertyBuilder();
        anim.holder.text = "say \"hi\"";
        anim.holder.alignment = AnimationTextClip.Alignment.RIGHT;
        anim.holder.fonts.addAll(Arrays.asList("/f1.ttf", "/f2.ttf"));
        anim.holder.stroke = new AnimationTextClip.Stroke();
        anim.holder.stroke.size = 3;
        // The animators go in late first, but the written array lists /early (start 0) before
        // /late (start 2), and the holder keeps that order, so animators.get(1) has start 2;
        // init-fontsize reads 100 even though it was never set.
        anim.holder.animators.add(animator("/late", 2, 3));
        anim.holder.animators.add(animator("/early", 0, 1));
        JSONObject animV = object(anim.makeProperty());
        assertEquals(100, animV.getDouble("init-fontsize"), 0);
        JSONArray animators = animV.getJSONArray("animators");
        assertEquals("/early", animators.getJSONObject(0).getString("path"));
        assertEquals("/late", animators.getJSONObject(1).getString("path"));
        AnimationTextClip.PropertyHolder animBack = new AnimationTextClip.PropertyHolder(anim.makeProperty());
        assertEquals("say \"hi\"", animBack.text);
        assertEquals(AnimationTextClip.Alignment.RIGHT, animBack.alignment);
        assertEquals(Arrays.asList("/f1.ttf", "/f2.ttf"), animBack.fonts);
        assertEquals(3, animBack.stroke.size);
        assertEquals(2, animBack.animators.get(1).start, 0);
    }

    @Test
    public void graffitiWritesItsStrokes() {
        GraffitiClip.PropertyBuilder graffiti = new GraffitiClip.PropertyBuilder();
        // Arguments are x, y, color, path width and path index; the color is written as four
        // 0..255 numbers, which for GREEN are 0, 255, 0, 255.
        JSONObject append = object(graffiti.makeAppendProperty(0.25f, 0.5f, Color.GREEN, 6, 2));
        assertNumbers(append.getJSONArray("fill-color"), 0, 255, 0, 255);
        assertEquals(6, append.getInt("path-width"));
        assertEquals(2, append.getInt("path-index"));
        assertEquals(0.5, append.getDouble("pos-y"), 0);
        // An extend property carries a point and the path index, and a delete property carries
        // only the index.
        JSONObject extend = object(graffiti.makeExtendProperty(0.75f, 0.125f, 2));
        assertEquals(0.75, extend.getDouble("pos-x"), 0);
        assertEquals(2, extend.getInt("path-index"));
        assertEquals(2, object(graffiti.makeDeleteProperty(2)).getInt("path-index"));

        // A full property writes each path with its index, its color in the same four-number form
        // (BLUE gives 0, 0, 255, 255) and its points as pos objects with x and y.
        GraffitiClip.GraffitiPath path = new GraffitiClip.GraffitiPath();
        path.index = 1;
        path.color = Color.BLUE;
        path.width = 4;
        path.paths.add(new PointF(0.5f, 0.25f));
        path.paths.add(new PointF(1, 0));
        graffiti.holder.graffitiPaths.add(path);
        JSONObject full = object(graffiti.makeProperty()).getJSONArray("paths").getJSONObject(0);
        assertEquals(1, full.getInt("index"));
        assertNumbers(full.getJSONArray("fill-color"), 0, 0, 255, 255);
        assertEquals(2, full.getJSONArray("pos").length());
        assertEquals(0.25, full.getJSONArray("pos").getJSONObject(0).getDouble("y"), 0);
    }

    @Test
    public void typedTextStylesAndBubblesComeBack() {
        // A backslash, a tab and a lone carriage return must all come back unchanged in Text2D
        // text, in bubble texts and in animation text.
        String typed = "a\\b\tc\rd";
        Text2DClip.PropertyBuilder text2d = new Text2DClip.PropertyBuilder();
        text2d.holder.text = typed;
        assertEquals(typed, new Text2DClip.PropertyHolder(text2d.makeProperty()).text);
        BubbleTextClip.PropertyBuilder bubble = new BubbleTextClip.PropertyBuilder();
        bubble.holder.texts.add(typed);
        assertEquals(Arrays.asList(typed), new BubbleTextClip.PropertyHolder(bubble.makeProperty()).texts);

        // No fonts: the key is left out, and reading back still works.
        AnimationTextClip.PropertyBuilder anim = new AnimationTextClip.PropertyBuilder();
        anim.holder.text = typed;
        anim.holder.alignment = AnimationTextClip.Alignment.LEFT;
        anim.holder.stylePath = "/style";
        anim.holder.bubblePath = "/bubble";
        AnimationTextClip.PropertyHolder back = new AnimationTextClip.PropertyHolder(anim.makeProperty());
        assertEquals(Arrays.asList(typed, "/style", "/bubble"), Arrays.asList(back.text, back.stylePath, back.bubblePath));
    }

    private static AnimationTextClip.Animator animator(String path, double start, double end) {
        AnimationTextClip.Animator a = new AnimationTextClip.Animator();
        a.path = path;
        a.start = start;
        a.end = end;
        return a;
    }
}
