/*
 * Drives the template through preview, playback and export, with the fixture written afresh for
 * each test. model loads it as a STATIC or DYNAMIC model, and playToEnd plays a player and waits
 * for kEOS. export starts a producer, waits for kEND and loads the file written to out as a new
 * model, so what an export did is checked by reading it back. Events gathers the states a listener
 * reports, and the tests assert on their order and counts.
 */
package com.lorvinia.pulse.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvinia.pulse.Player;
import com.lorvinia.pulse.Producer;
import com.lorvinia.pulse.TestMedia.Events;
import com.lorvinia.pulse.eva.EvaModel.DynReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.VideoReplaceItem;
import com.lorvinia.pulse.eva.dynamic.DynEvaDirector;

@RunWith(RobolectricTestRunner.class)
public class EvaPlaybackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File template;
    private File out;

    @Before
    public void write() throws Exception {
        template = EvaFixture.write(tmp.getRoot());
        out = new File(tmp.getRoot(), "out.json");
    }

    private EvaModel model(EvaModel.ModelType type) {
        EvaModel model = new EvaModel();
        assertTrue(model.create(template.getPath(), type));
        return model;
    }

    /** Runs producer to its end and loads what it wrote as a template. */
    private EvaModel export(Producer producer) throws Exception {
        // The listener is attached before start so that kDO_START is recorded as the first state.
        Events events = new Events();
        producer.setListener(events);
        assertTrue(producer.start());
        events.await(Producer.State.kEND);
        assertEquals(Producer.State.kDO_START, events.states.get(0));
        EvaModel result = new EvaModel();
        assertTrue(result.create(out.getPath()));
        return result;
    }

    private static Events playToEnd(Player player) throws Exception {
        Events events = new Events();
        player.setListener(events);
        assertTrue(player.play());
        events.await(Player.State.kEOS);
        return events;
    }

    @Test
    public void previewsATemplate() throws Exception {
        EvaPlayer byPath = new EvaPlayer();
        assertTrue(byPath.open(template.getPath()));
        // Ten frames at 20 fps last 500 ms.
        assertEquals(500, byPath.getDuration());
        byPath.close();

        EvaPlayer player = new EvaPlayer();
        Events events = new Events();
        player.setListener(events);
        assertTrue(player.open(model(EvaModel.ModelType.STATIC)));
        assertTrue(player.updateText("text_0", "Hi"));
        // The replacement item comes from a second model loaded from the same template, not from
        // the model the player has open.
        assertTrue(player.updateImage(model(EvaModel.ModelType.STATIC).listReplaceableImageAssets()[0], new EvaReplaceConfig.ImageOrVideo()));
        assertTrue(player.seekTo(200));
        assertTrue(player.previewFrame(100));
        // 501 ms lies past the 500 ms duration, so the seek fails.
        assertFalse(player.seekTo(501));
        assertTrue(player.pause());
        events.await(Player.State.kDO_PAUSE);
        // kREADY comes from open; the seek, preview and pause each add one state, and the failed
        // seek adds none.
        assertEquals(List.of(Player.State.kREADY, Player.State.kDO_SEEK, Player.State.kDO_PREVIEW, Player.State.kDO_PAUSE), events.states);
        assertTrue(player.play());
        events.await(Player.State.kEOS);
        assertEquals(Player.State.kEOS, events.states.get(events.states.size() - 1));
        // Eight of the ten frames play, matching playback from 100 ms, where the preview left off:
        // frames at 100, 150 … 450.
        assertEquals(8, events.count(Player.State.kPLAYING));
        player.close();
    }

    @Test
    public void exportsATemplateWithItsReplacements() throws Exception {
        EvaModel model = model(EvaModel.ModelType.STATIC);
        EvaProducer producer = new EvaProducer();
        // init fails without a model.
        assertFalse(producer.init(out.getPath(), null));
        assertTrue(producer.init(out.getPath(), model));
        assertEquals(500, producer.getDuration());
        assertTrue(producer.updateText("text_0", "Bye"));
        EvaReplaceConfig.ImageOrVideo conf = new EvaReplaceConfig.ImageOrVideo();
        conf.crop = new RectF(0, 0, 0.5f, 1);
        conf.audioMixWeight = 0.25f;
        assertTrue(producer.updateVideo("video_0", "/media/b.mp4", conf));
        Producer.OutputConfig range = new Producer.OutputConfig();
        range.rangeStart = 100;
        range.rangeDuration = 200;
        producer.setOutputConfig(range);

        EvaModel result = export(producer);
        // Only 100..300 ms is exported, and at 50 ms a frame that gives the 4 frames the reloaded
        // result reports.
        assertEquals(4, result.getDurationFrames());
        assertEquals("Bye", result.listReplaceableTextAssets()[0].text);
        VideoReplaceItem video = result.listReplaceableVideoAssets()[0];
        assertEquals("/media/b.mp4", video.resPath);
        assertEquals(new RectF(0, 0, 0.5f, 1), video.cropRect);
        assertEquals(0.25f, video.mix_weight, 0);
        // video_0 is the template's second asset; its conf holds the config's fields, none of the host's.
        JSONObject videoAsset = new JSONObject(Files.readString(out.toPath())).getJSONArray("assets").getJSONObject(1);
        assertEquals(Set.of("crop", "maxSide", "audioMixWeight", "start", "duration", "repeat"),
            videoAsset.getJSONObject("conf").keySet());
        // The image was never replaced, so the export keeps the fixture's photo path.
        assertEquals(new File(tmp.getRoot(), "images/photo.png").getPath(), result.listReplaceableImageAssets()[0].resPath);
        // The producer's text change does not reach the model it was built on.
        assertEquals("Hello", model.listReplaceableTextAssets()[0].text);
        producer.release();

        EvaProducer cancelled = new EvaProducer();
        assertTrue(cancelled.init(new File(tmp.getRoot(), "c.json").getPath(), model));
        Events events = new Events();
        cancelled.setListener(events);
        assertTrue(cancelled.start());
        // Cancelling right after start ends in kDO_CANCEL.
        cancelled.cancel();
        events.await(Producer.State.kDO_CANCEL);
        cancelled.release();
    }

    @Test
    public void directsATemplate() throws Exception {
        EvaDirector director = new EvaDirector();
        // The second argument is user data, which the export writes unchanged under user_data.
        assertTrue(director.open(template.getPath(), "{\"user\":1}"));
        assertTrue(director.updateText("text_0", "Hey"));
        assertTrue(director.updateImage("image_0", "/media/c.png", new EvaReplaceConfig.ImageOrVideo()));
        EvaReplaceConfig.Audio audio = new EvaReplaceConfig.Audio();
        audio.audioMixWeight = 0.8f;
        assertTrue(director.updateAudio("audio_0", "/media/c.mp3", audio));
        // The global weight 0.3 applies to each source; the separate call then sets audio_0 to
        // 0.9, replacing the 0.8 from its config, while video_0 keeps 0.3.
        director.updateAudioMixWeight(0.3);
        director.updateAudioMixWeightSeparate("audio_0", 0.9);
        List<EvaDirector.EvaRenderInfo> infos = director.getSortedRenderTimes();
        // Render infos are sorted by render_time, and image_0 appears twice, once for each io
        // range, at 100 and 300 ms.
        assertEquals("text_0@0 video_0@0 audio_0@0 image_0@100 mask_0@200 image_0@300",
                infos.stream().map(i -> i.layer_id + "@" + i.render_time).collect(Collectors.joining(" ")));

        List<Float> frames = new ArrayList<>();
        director.addFrameListener(frames::add);
        EvaDirector.Player player = director.newPlayer();
        assertTrue(player.open());
        Events events = playToEnd(player);
        // All ten frames play, and the frame listener gets each frame's time, the last being 450
        // ms, the start of frame 9.
        assertEquals(10, events.count(Player.State.kPLAYING));
        assertEquals(10, frames.size());
        assertEquals(450f, frames.get(9), 0);
        player.close();
        // A closed player refuses to play.
        assertFalse(player.play());

        EvaDirector.Producer producer = director.newProducer();
        assertTrue(producer.init(out.getPath()));
        EvaModel result = export(producer);
        assertEquals("Hey", result.listReplaceableTextAssets()[0].text);
        assertEquals("/media/c.png", result.listReplaceableImageAssets()[0].resPath);
        assertEquals(0.3f, result.listReplaceableVideoAssets()[0].mix_weight, 1e-6);
        assertEquals(0.9f, result.listReplaceableAudioAssets()[0].mix_weight, 1e-6);
        assertEquals("{\"user\":1}", new JSONObject(new String(Files.readAllBytes(out.toPath()))).getString("user_data"));
        producer.release();
        director.close();
    }

    @Test
    public void aDirectorHasOnePlayerAndOneProducer() {
        EvaDirector director = new EvaDirector();
        // No player exists until the director has a model open.
        assertNull(director.newPlayer());
        assertTrue(director.open(model(EvaModel.ModelType.STATIC)));
        EvaDirector.Player player = director.newPlayer();
        assertNotNull(player);
        // While a player exists, newPlayer returns null and getPlayer returns that same player.
        assertNull(director.newPlayer());
        assertSame(player, director.getPlayer());
        director.resetPlayer();
        // After resetPlayer the old player can no longer open, and a new one can be made.
        assertFalse(player.open());
        assertTrue(director.newPlayer().open());
        EvaDirector.Producer producer = director.newProducer();
        assertNull(director.newProducer());
        director.resetProducer();
        // The producer slot works the same way: only one at a time, and a reset producer can no
        // longer init.
        assertFalse(producer.init(out.getPath()));
        assertTrue(director.newProducer().init(out.getPath()));
        director.getPlayer().close();
        director.close();
    }

    @Test
    public void directsADynamicTemplate() throws Exception {
        DynEvaDirector director = new DynEvaDirector();
        // create fails until a model is open.
        assertFalse(director.create());
        assertTrue(director.open(model(EvaModel.ModelType.DYNAMIC)));
        assertTrue(director.create());
        List<DynReplaceItem> items = director.getReplaceItems();
        // Only the image and the video are listed as dynamic items; text, mask and audio are not.
        assertEquals("image_0 40x20 100-400, video_0 32x24 0-500", items.stream()
                .map(i -> i.id + " " + i.width + "x" + i.height + " " + i.startTime + "-" + i.endTime).collect(Collectors.joining(", ")));
        assertEquals(200, items.get(0).thumbnail.getWidth());
        assertEquals(32, items.get(1).thumbnail.getWidth());

        EvaReplaceConfig.ImageOrVideo image = new EvaReplaceConfig.ImageOrVideo();
        image.path = "/media/d.png";
        EvaReplaceConfig.ImageOrVideo video = new EvaReplaceConfig.ImageOrVideo();
        video.path = "/media/d.mp4";
        // updateResource applies the configs by position: the image config goes to item 0 and the
        // video config to item 1.
        director.updateResource(new ArrayList<>(List.of(image, video)));
        director.updateAudio("/media/d.mp3");
        assertEquals("/media/d.mp4", director.getReplaceItems().get(1).resPath);

        DynEvaDirector.Player player = director.newPlayer();
        assertTrue(player.open());
        assertEquals(500, player.getDuration());
        playToEnd(player);
        player.close();
        DynEvaDirector.Producer producer = director.newProducer();
        // An empty output path makes init fail.
        assertFalse(producer.init(""));
        assertTrue(producer.init(out.getPath()));
        EvaModel result = export(producer);
        assertEquals("/media/d.png", result.listReplaceableImageAssets()[0].resPath);
        assertEquals("/media/d.mp3", result.listReplaceableAudioAssets()[0].resPath);
        producer.release();
        director.close();
        // After close the director returns null for its items.
        assertNull(director.getReplaceItems());
    }
}
