/*
 * Covers loading EvaModel and the editing entry points built on it. Before each test the fixture
 * is written into a fresh temporary folder and loaded into model, so every test starts from the
 * unedited template. The tests check what a loaded model reports and which files and assets load
 * or fail. They check that EvaModelEditor changes the attached model directly and that updates
 * naming unknown or wrong-kind ids fail across editor, player, producer and director. Replace
 * configs are checked to survive parcelling.
 */
package com.lorvinia.pulse.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lasque.tusdkpulse.core.TuSdkContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.lorvinia.pulse.TestAssets;
import com.lorvinia.pulse.eva.EvaModel.AudioReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.MaskReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.TextReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.VideoReplaceItem;

@RunWith(RobolectricTestRunner.class)
public class EvaModelJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private EvaModel model;

    @Before
    public void load() throws Exception {
        dir = tmp.getRoot();
        model = new EvaModel();
        assertTrue(model.create(EvaFixture.write(dir).getPath()));
    }

    @Test
    public void registersAndClearsTheTemplateCache() throws Exception {
        LorviNiaEva.register();
        File cache = TuSdkContext.getAppCacheDir("eva-template", false);
        assertTrue(new File(cache, "old/data.json").getParentFile().mkdirs());
        // ClearTemplatePath removes the stale old folder made above but leaves the eva-template
        // directory in place, now empty.
        EvaModel.ClearTemplatePath();
        assertTrue(cache.isDirectory());
        assertEquals(0, cache.list().length);
    }

    @Test
    public void loadsATemplate() {
        assertEquals(320, model.getWidth());
        assertEquals(240, model.getHeight());
        assertEquals(20, model.getFrameRate());
        assertEquals(10, model.getDurationFrames());

        TextReplaceItem text = model.listReplaceableTextAssets()[0];
        // At 20 fps a frame lasts 50 ms, so the text's frames 0-6 become 0-300, the image's 2-8
        // become 100-400 and the mask's 4-10 become 200-500.
        assertEquals("text_0 title Hello 0-300", text.id + " " + text.nm + " " + text.text + " " + text.startTime + "-" + text.endTime);
        VideoReplaceItem image = model.listReplaceableImageAssets()[0];
        assertEquals(new File(dir, "images/photo.png").getPath(), image.resPath);
        assertEquals("image_0 photo 40x20 100-400 kIMAGE_ONLY", image.id + " " + image.nm + " " + image.width + "x"
                + image.height + " " + image.startTime + "-" + image.endTime + " " + image.type);
        // The image shows twice, so it has two io ranges; the second starts at frame 6, which is
        // 300 ms.
        assertEquals(2, image.ioTimes.size());
        assertEquals(300, image.ioTimes.get(1).inTime);
        // The 40x20 photo gets a 200x100 thumbnail, the same 2:1 shape scaled up.
        assertEquals(200, image.thumbnail.getWidth());
        assertEquals(100, image.thumbnail.getHeight());
        VideoReplaceItem video = model.listReplaceableVideoAssets()[0];
        assertTrue(video.isVideo);
        assertEquals(EvaModel.AssetType.kVIDEO_ONLY, video.type);
        // The video thumbnail is 32 wide, the width of the frame the fixture registered at its
        // midpoint.
        assertEquals(32, video.thumbnail.getWidth());
        MaskReplaceItem mask = model.listReplaceableMaskAssets()[0];
        assertEquals("mask_0 200-500", mask.id + " " + mask.startTime + "-" + mask.endTime);
        assertNull(mask.thumbnail);
        AudioReplaceItem audio = model.listReplaceableAudioAssets()[0];
        // The fixture never writes music.mp3, so the audio path is resolved beside data.json
        // without the file existing.
        assertEquals(new File(dir, "music.mp3").getPath(), audio.resPath);
        assertEquals(1f, audio.mix_weight, 0);

        model.debugDump();
        // debugDump logs under the tag eva.EvaModel, and its first message includes the text
        // asset's value.
        assertTrue(ShadowLog.getLogsForTag("eva.EvaModel").get(0).msg.contains("Hello"));
    }

    @Test
    public void loadsOnlyEvaAssets() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        TestAssets.serve(context);
        EvaModel fromAsset = new EvaModel();
        // An asset that is not a template and one that does not exist both fail to load.
        assertFalse(fromAsset.createFromAsset(context, "mapper/sample.txt"));
        assertFalse(fromAsset.createFromAsset(context, "tpl/missing.eva"));
        assertTrue(fromAsset.createFromAsset(context, "tpl/a.eva"));
        assertEquals(10, fromAsset.getDurationFrames());
        // The asset is copied into the external cache under eva, with the slash in its path turned
        // into an underscore, and its audio resolves beside that copy.
        File copy = new File(context.getExternalCacheDirs()[0], "eva/tpl_a.eva");
        assertEquals(new File(copy.getParentFile(), "music.mp3").getPath(), fromAsset.listReplaceableAudioAssets()[0].resPath);
        // "tpl_a.eva" is no asset, though its copy would be the same file as tpl/a.eva's
        assertFalse(new EvaModel().createFromAsset(context, "tpl_a.eva"));
    }

    @Test
    public void aMissingOrForeignFileFailsToLoad() throws Exception {
        File notJson = tmp.newFile("note.eva");
        Files.write(notJson.toPath(), "not a template".getBytes());
        EvaModel missing = new EvaModel();
        assertFalse(missing.create(new File(dir, "none/data.json").getPath()));
        assertFalse(missing.create(notJson.getPath()));
        // After failed loads the model reports nothing: empty asset arrays and a width of 0.
        assertEquals(0, missing.listReplaceableTextAssets().length);
        assertEquals(0, missing.listReplaceableImageAssets().length);
        assertEquals(0, missing.getWidth());
        assertFalse(new EvaPlayer().open(notJson.getPath()));
        assertFalse(new EvaDirector().open(new File(dir, "none.eva").getPath(), "{}"));
    }

    @Test
    public void editsTheModelInPlace() throws Exception {
        EvaModelEditor editor = new EvaModelEditor();
        assertTrue(editor.attachModel(model));
        // wide.png is 80x20, twice as wide for its height as the fixture's 40x20 photo.
        String photo = EvaFixture.image(new File(dir, "wide.png"), 80, 20).getPath();
        assertTrue(editor.updateText("text_0", "AAAA"));
        assertTrue(editor.updateImage("image_0", photo, 20));
        assertTrue(editor.updateVideo("video_0", "/media/other.mp4", 20));
        assertTrue(editor.updateAudio("audio_0", "/media/other.mp3", 20));

        // The editor changes model itself, so the same object's lists show the new values.
        assertEquals("AAAA", model.listReplaceableTextAssets()[0].text);
        VideoReplaceItem image = model.listReplaceableImageAssets()[0];
        assertEquals(photo, image.resPath);
        // The thumbnail is rebuilt for the new image, and its height halves from 100 to 50 as the
        // shape goes from 2:1 to 4:1.
        assertEquals(50, image.thumbnail.getHeight());
        assertEquals("/media/other.mp4", model.listReplaceableVideoAssets()[0].resPath);
        assertEquals("/media/other.mp3", model.listReplaceableAudioAssets()[0].resPath);
        model.debugDump();
        assertTrue(ShadowLog.getLogsForTag("eva.EvaModel").get(0).msg.contains("AAAA"));
    }

    @Test
    public void aNullModelKeepsTheModelTheEditorWasBuiltOn() throws Exception {
        EvaModelEditor editor = new EvaModelEditor();
        // The model is created in a helper, so no local variable in this method still refers to it
        // once the helper returns.
        WeakReference<EvaModel> built = attachNewModel(editor);
        assertFalse(editor.attachModel(null));
        // Up to five collections run, stopping early if the weak reference clears, so a model the
        // editor no longer held could be collected before the update.
        for (int i = 0; i < 5 && built.get() != null; i++) {
            System.gc();
            System.runFinalization();
        }
        // The update succeeds, so the earlier model is still attached after attachModel(null)
        // returned false.
        assertTrue(editor.updateText("text_0", "still there"));
    }

    private WeakReference<EvaModel> attachNewModel(EvaModelEditor editor) throws Exception {
        EvaModel other = new EvaModel();
        assertTrue(other.create(EvaFixture.write(tmp.newFolder()).getPath()));
        assertTrue(editor.attachModel(other));
        return new WeakReference<>(other);
    }

    @Test
    public void anUpdateForAnUnknownIdFails() throws Exception {
        EvaModelEditor editor = new EvaModelEditor();
        // With no model attached, every update fails.
        assertFalse(editor.updateText("text_0", "no model"));
        assertTrue(editor.attachModel(model));
        assertFalse(editor.updateText("text_9", "x"));
        // video_0 exists but is not an image, so an id of the wrong kind fails just as an unknown
        // one does.
        assertFalse(editor.updateImage("video_0", "/a.png", 20));
        EvaPlayer player = new EvaPlayer();
        assertTrue(player.open(model));
        assertFalse(player.updateAudio("image_0", "/a.mp3", new EvaReplaceConfig.Audio()));
        player.close();
        EvaProducer producer = new EvaProducer();
        assertTrue(producer.init(new File(dir, "out.json").getPath(), model));
        assertFalse(producer.updateVideo("mask_0", "/a.mp4", new EvaReplaceConfig.ImageOrVideo()));
        producer.release();
        EvaDirector director = new EvaDirector();
        assertTrue(director.open(model));
        // The director matches on ids such as text_0, not on the asset's nm, which is title.
        assertFalse(director.updateText("title", "x"));
        director.close();
        // Once closed, the director refuses updates even for a valid id.
        assertFalse(director.updateText("text_0", "closed"));
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        // The position must go back to 0 so the creator reads from the start of what was just
        // written.
        p.setDataPosition(0);
        T back = creator.createFromParcel(p);
        p.recycle();
        return back;
    }

    @Test
    public void replaceConfigsSurviveParcels() {
        EvaReplaceConfig.Audio audio = new EvaReplaceConfig.Audio();
        audio.audioMixWeight = 0.75f;
        audio.start = 100;
        audio.duration = 300;
        audio.repeat = 1;
        EvaReplaceConfig.Audio audioBack = roundTrip(audio, EvaReplaceConfig.Audio.CREATOR);
        assertEquals("0.75 100 300 1", audioBack.audioMixWeight + " " + audioBack.start + " " + audioBack.duration + " " + audioBack.repeat);

        EvaReplaceConfig.ImageOrVideo conf = new EvaReplaceConfig.ImageOrVideo();
        conf.crop = new RectF(0.1f, 0.2f, 0.9f, 1f);
        conf.maxSide = 720;
        conf.audioMixWeight = 0.25f;
        conf.start = 50;
        conf.duration = 400;
        conf.repeat = 0;
        conf.path = "/media/a.mp4";
        // The two configs are compared through toString, which covers all their fields in one
        // assert.
        assertEquals(conf.toString(), roundTrip(conf, EvaReplaceConfig.ImageOrVideo.CREATOR).toString());
        conf.crop = null;
        // A null crop comes back as null.
        assertNull(roundTrip(conf, EvaReplaceConfig.ImageOrVideo.CREATOR).crop);
    }
}
