/*
 * Walks three uses of the engine in order, between one Engine init and one release. It filters a
 * bitmap through a FilterPipe, builds and exports a VideoEditor timeline from a generated PNG, and
 * loads a generated template into an EvaDirector for preview. Each step calls its module's
 * register before building objects by type name, and tears its own object down before the next
 * step begins. Results are printed, not asserted.
 */
package com.lorvinia.example;

import android.graphics.Bitmap;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Engine;
import com.lorvinia.pulse.Player;
import com.lorvinia.pulse.Producer;
import com.lorvinia.pulse.editor.Clip;
import com.lorvinia.pulse.editor.ClipLayer;
import com.lorvinia.pulse.editor.Effect;
import com.lorvinia.pulse.editor.TuVideoClipSDK;
import com.lorvinia.pulse.editor.VideoEditor;
import com.lorvinia.pulse.editor.clips.ImageClip;
import com.lorvinia.pulse.editor.effects.ColorAdjustEffect;
import com.lorvinia.pulse.eva.EvaDirector;
import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.LorviNiaEva;
import com.lorvinia.pulse.filter.Filter;
import com.lorvinia.pulse.filter.FilterPipe;
import com.lorvinia.pulse.filter.Image;
import com.lorvinia.pulse.filter.LorviNiaFilter;
import com.lorvinia.pulse.filter.filters.ColorAdjustFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the SDK, run under Robolectric on the engine stand-in of stubs/engine:
 * `mvn -q test -Dtest=Example`. It writes its own input files into a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        Engine engine = Engine.getInstance();
        engine.init(new Engine.Config());
        System.out.println("engine started, EGL ok: " + engine.checkEGL());

        filterABitmap();
        exportAnEdit();
        previewATemplate();

        // Released only after all three steps, since each uses the engine set up at the start.
        engine.release();
    }

    /** Runs a Bitmap through a FilterPipe with a ColorAdjust filter. */
    private void filterABitmap() {
        LorviNiaFilter.register();
        FilterPipe pipe = new FilterPipe();
        pipe.create();
        Filter adjust = new Filter(pipe.getContext(), ColorAdjustFilter.TYPE_NAME);
        ColorAdjustFilter.PropertyBuilder builder = new ColorAdjustFilter.PropertyBuilder();
        // Brightness 0.2 as one item; makeProperty turns the builder's items into the Property set
        // on the filter.
        builder.items.add(new ColorAdjustFilter.PropertyItem(ColorAdjustFilter.PROP_TYPE_Brightness, 0.2));
        adjust.setProperty(ColorAdjustFilter.PROP_PARAM, builder.makeProperty());
        pipe.addFilter(1, adjust);

        Image out = pipe.process(new Image(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), 0), null);
        System.out.println("filtered image: " + out.GetWidth() + "x" + out.GetHeight());
        // The pipe is destroyed only after process has returned and its result has been read.
        pipe.destroy();
    }

    /** Opens a VideoEditor, adds a clip layer with an effect, builds it and exports it. */
    private void exportAnEdit() throws Exception {
        TuVideoClipSDK.register();
        // A real PNG on disk, because the ImageClip reads its source from CONFIG_PATH.
        File photo = tmp.newFile("photo.png");
        try (FileOutputStream png = new FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        VideoEditor.OpenConfig open = new VideoEditor.OpenConfig();
        // The editor's output size matches the 320x240 photo.
        open.width = 320;
        open.height = 240;
        VideoEditor editor = new VideoEditor();
        editor.create(open);

        Clip clip = new Clip(editor.getContext(), ImageClip.TYPE_NAME);
        Config clipConfig = new Config();
        clipConfig.setString(ImageClip.CONFIG_PATH, photo.getPath());
        clipConfig.setNumber(ImageClip.CONFIG_DURATION, 200);
        clip.setConfig(clipConfig);
        ClipLayer layer = new ClipLayer(editor.getContext(), true);
        layer.addClip(1, clip);
        layer.effects().add(1, new Effect(editor.getContext(), ColorAdjustEffect.TYPE_NAME));
        // The clip, the layer effect and the layer in the composition are all in place before
        // build, and newProducer comes after build.
        editor.videoComposition().addLayer(1, layer);
        editor.build();

        File output = new File(tmp.getRoot(), "edit.mp4");
        VideoEditor.Producer producer = editor.newProducer();
        CountDownLatch end = new CountDownLatch(1);
        // Every report is printed; only kEND releases the latch.
        producer.setListener((state, time) -> {
            System.out.println("producer: " + state + " at " + time + " ms");
            if (state == Producer.State.kEND)
                end.countDown();
        });
        producer.init(output.getPath());
        producer.start();
        // The wait gives up after 10 s, so the output size is printed even if kEND never came.
        end.await(10, TimeUnit.SECONDS);
        System.out.println("exported " + output.getName() + ": " + output.length() + " bytes");
        // Destroyed only after the export has ended or the wait has timed out.
        editor.destroy();
    }

    /** Loads a small template, replaces one of its texts through an EvaDirector and previews it. */
    private void previewATemplate() throws Exception {
        LorviNiaEva.register();
        File template = new File(tmp.newFolder("template"), "data.json");
        // The template has one layer, with id text_0, name title and text Hello; that id is the
        // key updateText uses below.
        Files.write(template.toPath(), ("{\"w\":320,\"h\":240,\"fr\":10,\"ip\":0,\"op\":5,\"assets\":[],\"layers\":["
                + "{\"ty\":5,\"id\":\"text_0\",\"nm\":\"title\",\"ip\":0,\"op\":5,"
                + "\"t\":{\"d\":{\"k\":[{\"s\":{\"t\":\"Hello\"}}]}}}]}").getBytes(StandardCharsets.UTF_8));

        EvaModel model = new EvaModel();
        model.create(template.getPath());
        for (EvaModel.TextReplaceItem text : model.listReplaceableTextAssets())
            System.out.println("replaceable text " + text.id + " (" + text.nm + "): " + text.text);

        EvaDirector director = new EvaDirector();
        director.open(model);
        System.out.println("replaced text_0 with \"Hi there\": " + director.updateText("text_0", "Hi there"));
        director.addFrameListener(time -> System.out.println("frame rendered at " + time + " ms"));
        EvaDirector.Player player = director.newPlayer();
        CountDownLatch eos = new CountDownLatch(1);
        // Only kEOS ends the wait, which is bounded at 10 s like the export.
        player.setListener((state, time) -> {
            if (state == Player.State.kEOS)
                eos.countDown();
        });
        player.open();
        player.play();
        eos.await(10, TimeUnit.SECONDS);
        System.out.println("preview done: " + player.getDuration() + " ms");
        // Closed after the preview has reached its end or timed out.
        director.close();
    }
}
