/*
 * Runs VideoEditor under Robolectric through its whole lifecycle, from create and update through
 * build, player and producer use, to destroy. Each test builds its timeline with the Timelines
 * helpers and calls build before reading the durations that players and producers see. Listener
 * callbacks arrive on other threads, so CountDownLatches bound each wait to 5 seconds. Producer
 * output is checked as text with one line per stretch of layer content, which fixes the order and
 * times the composition yields. The last test saves a model, relinks its file paths through a
 * delegate and reloads it.
 */
package com.lorvinia.pulse.editor;

import static com.lorvinia.pulse.editor.Timelines.clip;
import static com.lorvinia.pulse.editor.Timelines.layer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvinia.pulse.AudioStreamInfo;
import com.lorvinia.pulse.Player;
import com.lorvinia.pulse.Producer;
import com.lorvinia.pulse.VideoStreamInfo;
import com.lorvinia.pulse.editor.clips.AudioFileClip;
import com.lorvinia.pulse.editor.clips.ImageClip;
import com.lorvinia.pulse.editor.clips.SilenceClip;
import com.lorvinia.pulse.editor.clips.VideoFileClip;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensUpdatesAndDestroysAnEditor() {
        TuVideoClipSDK.register();
        VideoEditor editor = new VideoEditor();
        VideoEditor.OpenConfig cfg = new VideoEditor.OpenConfig();
        cfg.width = 320;
        cfg.height = 240;
        cfg.channels = 2;
        // A null config is refused; changing cfg.width to 1 after create leaves the composition at
        // 320, and the unset frame rate and sample rate come back as 25 and 44100.
        assertFalse(editor.create((VideoEditor.OpenConfig) null));
        assertTrue(editor.create(cfg));
        cfg.width = 1;
        VideoStreamInfo video = (VideoStreamInfo) editor.videoComposition().getStreamInfo();
        AudioStreamInfo audio = (AudioStreamInfo) editor.audioComposition().getStreamInfo();
        assertEquals(Arrays.asList(320, 240, 25.0), Arrays.asList(video.width, video.height, video.framerate));
        assertEquals(Arrays.asList(2, 44100), Arrays.asList(audio.channels, audio.sampleRate));

        cfg.width = 640;
        cfg.height = 360;
        // update applies the new size; after destroy, update fails and creating a clip on the
        // editor's context throws.
        assertTrue(editor.update(cfg));
        video = (VideoStreamInfo) editor.videoComposition().getStreamInfo();
        assertEquals(Arrays.asList(640, 360), Arrays.asList(video.width, video.height));

        editor.destroy();
        assertFalse(editor.update(cfg));
        assertThrows(RuntimeException.class, () -> new Clip(editor.getContext(), VideoFileClip.TYPE_NAME));
    }

    @Test
    public void buildSetsTheLengthPlayersAndProducersSee() {
        VideoEditor editor = Timelines.editor();
        EditorContext ctx = editor.getContext();
        // Images of 300 ms and 200 ms starting at 100 make the video 100 + 300 + 200 = 600 ms, and
        // the audio layer is 700 ms of silence.
        ClipLayer images = layer(ctx, clip(ctx, ImageClip.TYPE_NAME, ImageClip.CONFIG_DURATION, 300),
                clip(ctx, ImageClip.TYPE_NAME, ImageClip.CONFIG_DURATION, 200));
        images.setConfig(Timelines.config(Layer.CONFIG_START_POS, 100));
        editor.videoComposition().addLayer(1, images);
        editor.audioComposition().addLayer(1, layer(ctx, clip(ctx, SilenceClip.TYPE_NAME, SilenceClip.CONFIG_DURATION, 700)));

        // A player opened before build still sees the initial 1000 ms; after build it sees 700,
        // which matches the longer audio composition.
        VideoEditor.Player before = editor.newPlayer();
        assertTrue(before.open());
        assertEquals(1000, before.getDuration());
        assertTrue(editor.build());
        VideoEditor.Player after = editor.newPlayer();
        after.open();
        assertEquals(700, after.getDuration());
        assertEquals(600, editor.videoComposition().getStreamInfo().duration);

        // Once destroyed, the editor refuses to build and hands out no player or producer.
        editor.destroy();
        assertFalse(editor.build());
        assertNull(editor.newPlayer());
        assertNull(editor.newProducer());
    }

    @Test
    public void playerPlaysTheTimelineToItsEnd() throws Exception {
        VideoEditor editor = Timelines.editor();
        EditorContext ctx = editor.getContext();
        editor.videoComposition().addLayer(1, layer(ctx, clip(ctx, ImageClip.TYPE_NAME, ImageClip.CONFIG_DURATION, 200)));
        editor.build();
        // The listener runs off the test thread, so events is guarded by its own lock, and the
        // latch bounds the wait for kEOS.
        List<Player.State> events = new ArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        VideoEditor.Player player = editor.newPlayer();
        player.setListener((state, time) -> {
            synchronized (events) {
                events.add(state);
            }
            if (state == Player.State.kEOS)
                end.countDown();
        });
        // play fails before open; seeking within 0..200 succeeds, and 201, past the end, is
        // refused.
        assertFalse(player.play());
        assertTrue(player.open());
        assertEquals(200, player.getDuration());
        player.lock();
        assertTrue(player.seekTo(150));
        assertFalse(player.seekTo(201));
        assertTrue(player.previewFrame(100));
        player.unlock();
        assertTrue(player.play());
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // Only the first five events and the last one are fixed, since seek, preview and play are
        // recorded in call order; what comes between kPLAYING and kEOS may vary.
        synchronized (events) {
            assertEquals(Arrays.asList(Player.State.kREADY, Player.State.kDO_SEEK, Player.State.kDO_PREVIEW,
                    Player.State.kDO_PLAY, Player.State.kPLAYING), events.subList(0, 5));
            assertEquals(Player.State.kEOS, events.get(events.size() - 1));
        }
        // After close, play fails again; resetPlayer leaves the editor without a player.
        player.close();
        assertFalse(player.play());
        editor.resetPlayer();
        assertNull(editor.getPlayer());
    }

    @Test
    public void anEditorHoldsOnePlayerAndOneProducer() throws Exception {
        VideoEditor editor = Timelines.editor();
        // A second newPlayer takes over: the first one can no longer play, the second opens only
        // once, and after resetPlayer it can't play either.
        VideoEditor.Player first = editor.newPlayer();
        assertTrue(first.open());
        VideoEditor.Player second = editor.newPlayer();
        assertFalse(first.play());
        assertTrue(second.open());
        assertFalse(second.open());
        editor.resetPlayer();
        assertFalse(second.play());

        // The same holds for producers: only the newest one can init, an empty path is refused,
        // and after resetProducer start fails.
        VideoEditor.Producer old = editor.newProducer();
        VideoEditor.Producer producer = editor.newProducer();
        assertFalse(old.init(tmp.newFile().getPath()));
        assertFalse(producer.init(""));
        assertTrue(producer.init(tmp.newFile().getPath()));
        editor.resetProducer();
        assertFalse(producer.start());
        assertNull(editor.getProducer());
    }

    @Test
    public void producerWritesTheTimelineInItsOrderAndCanBeCancelled() throws Exception {
        VideoEditor editor = Timelines.editor();
        EditorContext ctx = editor.getContext();
        // Clip lengths are a 100 ms, b 150 ms and c 50 ms, for 300 ms in all, which is the
        // producer's duration.
        ClipLayer clips = layer(ctx, clip(ctx, VideoFileClip.TYPE_NAME, "path", "/m/a.mp4", "trim-duration", 100),
                clip(ctx, VideoFileClip.TYPE_NAME, "path", "/m/b.mp4", "trim-duration", 150),
                clip(ctx, VideoFileClip.TYPE_NAME, "path", "/m/c.mp4", "trim-duration", 50));
        // After the swap and the move, position 1 holds a, and swapping with the empty position 4
        // fails.
        assertTrue(clips.swapClips(1, 2));
        assertTrue(clips.moveClip(3, 1));
        assertFalse(clips.swapClips(1, 4));
        assertEquals("/m/a.mp4", clips.getClip(1).getConfig().getString("path"));
        editor.videoComposition().addLayer(2, clips);
        editor.audioComposition().addLayer(1, layer(ctx, clip(ctx, SilenceClip.TYPE_NAME, SilenceClip.CONFIG_DURATION, 120)));
        editor.build();

        File out = tmp.newFile();
        CountDownLatch end = new CountDownLatch(1);
        VideoEditor.Producer producer = editor.newProducer();
        producer.setListener((state, time) -> {
            if (state == Producer.State.kEND)
                end.countDown();
        });
        // The range runs from 20 to 20 + 250 = 270, so the output lines are clipped to it.
        Producer.OutputConfig range = new Producer.OutputConfig();
        range.rangeStart = 20;
        range.rangeDuration = 250;
        producer.setOutputConfig(range);
        assertTrue(producer.init(out.getPath()));
        assertEquals(300, producer.getDuration());
        assertTrue(producer.start());
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // Video plays c, then b, then a: c runs 20 to 50, b runs 50 to 200, and a is cut at 270;
        // the 120 ms of silence starts at the range start of 20. Each line carries the layer index
        // the layer was added at.
        assertEquals("v:COMPOSITION 2 20 50 v:FILE /m/c.mp4\n"
                + "v:COMPOSITION 2 50 200 v:FILE /m/b.mp4\n"
                + "v:COMPOSITION 2 200 270 v:FILE /m/a.mp4\n"
                + "a:COMPOSITION 1 20 120 a:SILENCE -\n",
                text(out));
        producer.release();

        // The file is named but not created, so its absence at the end shows that cancelling
        // leaves no output behind.
        File cancelled = new File(tmp.getRoot(), "cancelled");
        List<Producer.State> events = new ArrayList<>();
        CountDownLatch started = new CountDownLatch(1), cancelCalled = new CountDownLatch(1), done = new CountDownLatch(1);
        VideoEditor.Producer second = editor.newProducer();
        // The listener blocks on kDO_START until the test has called cancel, so the cancel surely
        // arrives while the start is still being handled.
        second.setListener((state, time) -> {
            events.add(state);
            if (state == Producer.State.kDO_START) {
                started.countDown();
                await(cancelCalled);
            }
            if (state == Producer.State.kDO_CANCEL)
                done.countDown();
        });
        second.init(cancelled.getPath());
        second.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        second.cancel();
        cancelCalled.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(Producer.State.kDO_START, Producer.State.kDO_CANCEL), events);
        // Exactly the start and the cancel events are seen, and no output file exists.
        assertFalse(cancelled.exists());
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits at most 5 seconds; a timeout just returns, and an interrupt is swallowed with the
     * thread's interrupt flag restored.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void aSavedModelReloadsAndRelinksItsPaths() throws Exception {
        // Only the /new/ path is registered as media, so the 400 ms seen after reloading shows
        // that the relink took effect.
        Timelines.media("/new/a.mp4", "video/avc", 400, MediaFormat.KEY_WIDTH, 64, MediaFormat.KEY_HEIGHT, 48);
        VideoEditor editor = Timelines.editor();
        EditorContext ctx = editor.getContext();
        ClipLayer clips = layer(ctx, clip(ctx, VideoFileClip.TYPE_NAME, "path", "/old/a.mp4"));
        clips.setTransition(1, new ClipLayer.Transition(300, ClipLayer.Transition.NAME_Heart));
        editor.videoComposition().addLayer(1, clips);
        editor.audioComposition().addLayer(1, layer(ctx, clip(ctx, AudioFileClip.TYPE_NAME, "path", "/old/b.mp3")));
        File saved = tmp.newFile();
        assertTrue(editor.getModel().save(saved.getPath()));

        EditorModel model = new EditorModel(saved.getPath());
        List<String> seen = new ArrayList<>();
        // The delegate is called once per file clip with tag, attribute and old path, and returns
        // the path to use; only the .mp4 is rewritten.
        model.setModelDelegate((tag, attr, path) -> {
            seen.add(tag + " " + attr + " " + path);
            return path.endsWith(".mp4") ? path.replace("/old/", "/new/") : path;
        });
        // Two paths are offered but only one is changed, and modifyClipPath returns 1.
        assertEquals(1, model.modifyClipPath());
        assertEquals(Arrays.asList("v:FILE path /old/a.mp4", "a:FILE path /old/b.mp3"), seen);
        VideoEditor reloaded = new VideoEditor();
        assertTrue(reloaded.create(model));
        assertEquals(400, reloaded.videoComposition().getStreamInfo().duration);
        VideoEditor.Player player = reloaded.newPlayer();
        player.open();
        assertEquals(400, player.getDuration());

        // Saving the relinked model and saving the reloaded editor's model give the same text, and
        // that text keeps the transition's name.
        File relinked = tmp.newFile(), again = tmp.newFile();
        assertTrue(model.save(relinked.getPath()));
        assertTrue(reloaded.getModel().save(again.getPath()));
        assertEquals(text(relinked), text(again));
        assertTrue(text(again).contains(ClipLayer.Transition.NAME_Heart));
        // create fails for a model read from a missing file and for a null model.
        assertFalse(new VideoEditor().create(new EditorModel(new File(tmp.getRoot(), "missing").getPath())));
        assertFalse(new VideoEditor().create((EditorModel) null));
    }
}
