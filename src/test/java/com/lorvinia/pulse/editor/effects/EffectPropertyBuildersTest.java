/*
 * Round-trips each effect's settings. Each test fills a builder's holder and turns it into a
 * Property with makeProperty. The result is then either parsed by a fresh PropertyHolder or
 * inspected as JSON through PropertyJson.object and assertNumbers. A builder reads its holder each
 * time makeProperty runs, so one builder can be changed and written again. Fields a test never
 * sets show the defaults that the written form carries.
 */
package com.lorvinia.pulse.editor.effects;

import static com.lorvinia.pulse.PropertyJson.assertNumbers;
import static com.lorvinia.pulse.PropertyJson.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.lorvinia.pulse.Property;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The effects' property builders, read back with org.json and through their own holders. */
@RunWith(RobolectricTestRunner.class)
public class EffectPropertyBuildersTest {

    // Channels 0x33, 0x66, 0x99 and 0xCC survive the 0..1 round trip that tints and backgrounds take.
    private static final int COLOR = 0xCC336699;

    @Test
    public void timedEffectsKeepTheirRangeAndArgs() {
        LorviniaSceneEffect.PropertyBuilder scene = new LorviniaSceneEffect.PropertyBuilder();
        // A new holder is built from the Property instead of reusing scene.holder, so these
        // asserts pass only if begin and end were written and parsed back.
        scene.holder.begin = 1000;
        scene.holder.end = 2500;
        LorviniaSceneEffect.PropertyHolder sceneBack = new LorviniaSceneEffect.PropertyHolder(scene.makeProperty());
        assertEquals(1000, sceneBack.begin);
        assertEquals(2500, sceneBack.end);

        LorviniaFilterEffect.PropertyBuilder filter = new LorviniaFilterEffect.PropertyBuilder();
        filter.holder.begin = 40;
        // Strength is compared with a zero delta: 0.75 is exact in binary, so any drift in writing
        // or reading would fail.
        filter.holder.strength = 0.75;
        LorviniaFilterEffect.PropertyHolder filterBack = new LorviniaFilterEffect.PropertyHolder(filter.makeProperty());
        assertEquals(40, filterBack.begin);
        assertEquals(0.75, filterBack.strength, 0);

        LorviniaParticleEffect.PropertyBuilder particle = new LorviniaParticleEffect.PropertyBuilder();
        particle.holder.end = 900;
        particle.holder.tint = COLOR;
        // PosInfo takes timestamp, x and y in that order, as the later reads of timestamp and y
        // confirm; the JSON form puts x and y in a two-element pos array next to t.
        particle.holder.trajectory.add(new LorviniaParticleEffect.PropertyHolder.PosInfo(10, 0.25, 0.75));
        Property particleProp = particle.makeProperty();
        JSONArray trajectory = object(particleProp).getJSONArray("trajectory");
        assertEquals(10, trajectory.getJSONObject(0).getLong("t"));
        assertNumbers(trajectory.getJSONObject(0).getJSONArray("pos"), 0.25, 0.75);
        LorviniaParticleEffect.PropertyHolder particleBack = new LorviniaParticleEffect.PropertyHolder(particleProp);
        assertEquals(900, particleBack.end);
        // scale is never set here, so 0.5 is what an untouched particle effect carries through the
        // round trip.
        assertEquals(0.5, particleBack.scale, 0);
        assertEquals(COLOR, particleBack.tint);

        // This builder's fields are set directly, with no holder, and its Property is only
        // inspected as JSON, never parsed back.
        LorviniaParticleEffect.ParticlePosPropertyBuilder pos = new LorviniaParticleEffect.ParticlePosPropertyBuilder();
        pos.posX = 0.5;
        pos.tint = Color.BLUE;
        JSONObject posV = object(pos.makeProperty());
        // Color.BLUE is opaque blue, and the tint is written as red, green, blue and alpha, each
        // scaled to 0..1, giving 0, 0, 1, 1.
        assertNumbers(posV.getJSONArray("tint"), 0, 0, 1, 1);
        // posY is never set and is written as 0.
        assertNumbers(posV.getJSONArray("pos"), 0.5, 0);
    }

    @Test
    public void shapeEffectsComeBackThroughTheirHolders() {
        VideoMatteEffect.PropertyBuilder matte = new VideoMatteEffect.PropertyBuilder();
        matte.holder.rotate = 45;
        matte.holder.size.width = 0.5f;
        // center is set in place on the holder's PointF; the assert further down compares it with
        // a new PointF, because PointF.equals compares coordinates.
        matte.holder.center.set(0.25f, 0.75f);
        matte.holder.invert = true;
        VideoMatteEffect.PropertyHolder matteBack = new VideoMatteEffect.PropertyHolder(matte.makeProperty());
        assertEquals(45, matteBack.rotate, 0);
        assertEquals(0.5f, matteBack.size.width, 0);
        assertEquals(new PointF(0.25f, 0.75f), matteBack.center);
        assertTrue(matteBack.invert);

        MosaicEffect.PropertyBuilder mosaic = new MosaicEffect.PropertyBuilder();
        MosaicEffect.MosaicPath path = new MosaicEffect.MosaicPath();
        // The read-back code is checked against the literal "erase", which pins the name that the
        // eraser code is stored under.
        path.code = MosaicEffect.CODE_ERASER;
        path.thickness = 4;
        path.points.add(new PointF(1, 2));
        path.points.add(new PointF(3, 4));
        mosaic.holder.mosaicPaths.add(path);
        MosaicEffect.MosaicRect rect = new MosaicEffect.MosaicRect();
        rect.rectF.set(10, 20, 50, 40);
        rect.degree = 30;
        mosaic.holder.mosaicRects.add(rect);
        // Paths and rectangles are written by two separate methods, and each Property is parsed by
        // its own holder; only the first entry of each list is checked.
        MosaicEffect.MosaicPath pathBack = new MosaicEffect.PropertyHolder(mosaic.makePathProperty()).mosaicPaths.get(0);
        assertEquals("erase", pathBack.code);
        assertEquals(4, pathBack.thickness, 0);
        assertEquals(new PointF(3, 4), pathBack.points.get(1));
        MosaicEffect.MosaicRect rectBack = new MosaicEffect.PropertyHolder(mosaic.makeRectProperty()).mosaicRects.get(0);
        // rectF.set takes left, top, right and bottom, so the rectangle spans 10..50 across and
        // 20..40 down; RectF.equals compares all four.
        assertEquals(new RectF(10, 20, 50, 40), rectBack.rectF);
        assertEquals(30, rectBack.degree, 0);

        CanvasResizeEffect.PropertyBuilder canvas = new CanvasResizeEffect.PropertyBuilder();
        canvas.holder.color = COLOR;
        // Only color was set and the type reads back as COLOR, so COLOR is the type a new builder
        // writes.
        CanvasResizeEffect.PropertyHolder colorBack = new CanvasResizeEffect.PropertyHolder(canvas.makeProperty());
        assertEquals(CanvasResizeEffect.BackgroundType.COLOR, colorBack.type);
        assertEquals(COLOR, colorBack.color);
        // The same builder is written again after its holder changes, which works because
        // makeProperty reads the holder on each call.
        canvas.holder.type = CanvasResizeEffect.BackgroundType.IMAGE;
        canvas.holder.image = "/bg.png";
        canvas.holder.blurStrength = 0.25;
        CanvasResizeEffect.PropertyHolder imageBack = new CanvasResizeEffect.PropertyHolder(canvas.makeProperty());
        assertEquals(CanvasResizeEffect.BackgroundType.IMAGE, imageBack.type);
        assertEquals("/bg.png", imageBack.image);
        assertEquals(0.25, imageBack.blurStrength, 0);
    }

    @Test
    public void colorAdjustComesBackAsItsItems() {
        ColorAdjustEffect.PropertyBuilder adjust = new ColorAdjustEffect.PropertyBuilder();
        // Items keep their insertion order: index 0 is the one-value sharpen item and index 1 is
        // the two-value highlight-shadow item.
        adjust.holder.items.add(new ColorAdjustEffect.PropertyItem(ColorAdjustEffect.PROP_TYPE_Sharpen, 1.5));
        adjust.holder.items.add(new ColorAdjustEffect.PropertyItem(ColorAdjustEffect.PROP_TYPE_HighlightShadow, 0.25, 0.75));
        ColorAdjustEffect.PropertyHolder back = new ColorAdjustEffect.PropertyHolder(adjust.makeProperty());
        assertEquals(2, back.items.size());
        assertEquals("sharpen", back.items.get(0).name);
        assertEquals(1.5, back.items.get(0).values[0], 0);
        assertEquals("highlight-shadow", back.items.get(1).name);
        // values[1] is the second constructor argument, 0.75, so items with several values keep
        // them in order.
        assertEquals(0.75, back.items.get(1).values[1], 0);
    }

    @Test
    public void reloadedEffectsKeepTintTrajectoryAndCurves() {
        // Each channel must come back unchanged after the 0..1 scaling; 127, for instance, becomes
        // about 0.498 and has to map back to 127.
        int color = Color.argb(254, 254, 1, 127);
        LorviniaParticleEffect.PropertyBuilder particle = new LorviniaParticleEffect.PropertyBuilder();
        particle.holder.tint = color;
        particle.holder.trajectory.add(new LorviniaParticleEffect.PropertyHolder.PosInfo(10, 0.25, 0.75));
        LorviniaParticleEffect.PropertyHolder particleBack = new LorviniaParticleEffect.PropertyHolder(particle.makeProperty());
        assertEquals(color, particleBack.tint);
        assertEquals(1, particleBack.trajectory.size());
        // Unlike the JSON check in the first test, this reads the trajectory through the holder,
        // so timestamp and y must be parsed back into a PosInfo.
        assertEquals(10, particleBack.trajectory.get(0).timestamp);
        assertEquals(0.75, particleBack.trajectory.get(0).y, 0);
        CanvasResizeEffect.PropertyBuilder canvas = new CanvasResizeEffect.PropertyBuilder();
        canvas.holder.color = color;
        assertEquals(color, new CanvasResizeEffect.PropertyHolder(canvas.makeProperty()).color);

        VideoTimeRemappingEffect.PropertyBuilder video = new VideoTimeRemappingEffect.PropertyBuilder();
        video.holder.nodes.add(new VideoTimeRemappingEffect.RemappingNode());
        video.holder.nodes.get(0).type = RemappingFunctionType.SineEaseOut;
        // Video and audio remapping have separate builders and holders, and each must carry the
        // curve type through its own parsing.
        assertEquals(RemappingFunctionType.SineEaseOut,
                new VideoTimeRemappingEffect.PropertyHolder(video.makeProperty()).nodes.get(0).type);
        AudioTimeRemappingEffect.PropertyBuilder audio = new AudioTimeRemappingEffect.PropertyBuilder();
        audio.holder.nodes.add(new AudioTimeRemappingEffect.RemappingNode());
        audio.holder.nodes.get(0).type = RemappingFunctionType.QuinticEaseInOut;
        assertEquals(RemappingFunctionType.QuinticEaseInOut,
                new AudioTimeRemappingEffect.PropertyHolder(audio.makeProperty()).nodes.get(0).type);
    }

    @Test
    public void remappingEffectsWriteTheirNodes() {
        VideoTimeRemappingEffect.PropertyBuilder video = new VideoTimeRemappingEffect.PropertyBuilder();
        VideoTimeRemappingEffect.RemappingNode node = new VideoTimeRemappingEffect.RemappingNode();
        node.realPos = 2000000L;
        node.targetPos = 1000000L;
        node.type = RemappingFunctionType.SineEaseOut;
        video.holder.nodes.add(node);
        JSONObject videoNode = object(video.makeProperty()).getJSONArray("nodes").getJSONObject(0);
        assertEquals(2000000L, videoNode.getLong("real-pos"));
        assertEquals(1000000L, videoNode.getLong("target-pos"));
        // The curve is stored as an integer under function-type rather than by name; this pins
        // SineEaseOut to 8.
        assertEquals(8, videoNode.getInt("function-type"));

        AudioTimeRemappingEffect.PropertyBuilder audio = new AudioTimeRemappingEffect.PropertyBuilder();
        // An empty node list still writes a nodes key holding an empty array; getJSONArray would
        // throw if the key were absent.
        assertEquals(0, object(audio.makeProperty()).getJSONArray("nodes").length());
        AudioTimeRemappingEffect.RemappingNode audioNode = new AudioTimeRemappingEffect.RemappingNode();
        audioNode.realPos = 3000000L;
        audioNode.targetPos = 4000000L;
        audio.holder.nodes.add(audioNode);
        AudioTimeRemappingEffect.RemappingNode audioBack = new AudioTimeRemappingEffect.PropertyHolder(audio.makeProperty()).nodes.get(0);
        // Values in the millions are stored as longs and must come back exact.
        assertEquals(3000000L, audioBack.realPos);
        assertEquals(4000000L, audioBack.targetPos);
    }
}
