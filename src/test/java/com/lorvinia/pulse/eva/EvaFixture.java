/*
 * Supplies the template that the eva tests load. JSON holds the template text, read once when the
 * class initialises, and write lays it out in a folder together with the image and video it refers
 * to. image writes a real PNG. video only creates an empty file and registers its metadata and one
 * frame with Robolectric's MediaMetadataRetriever shadow under the file's absolute path.
 */
package com.lorvinia.pulse.eva;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;


/** The small template the eva tests load. */
final class EvaFixture {

    /**
     * A 0.5 s template (10 frames at 20 fps, 320x240): text_0 "Hello" on frames 0-6, image_0 (40x20 PNG)
     * on frames 2-4 and 6-8, video_0 (32x24) on 0-10, mask_0 on 4-10, audio_0 on 0-10.
     */
    static final String JSON = read("src/test/assets/tpl/a.eva");

    private EvaFixture() {
    }

    /**
     * The path is relative to the working directory, so tests must run from the module root; an
     * IOException here makes EvaFixture's static initialisation fail.
     */
    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the template as dir/data.json with its image and a video Robolectric's retriever knows; returns data.json. */
    static File write(File dir) throws IOException {
        // The images folder must exist before the PNG goes into it, because FileOutputStream does
        // not create parent folders.
        new File(dir, "images").mkdirs();
        image(new File(dir, "images/photo.png"), 40, 20);
        video(new File(dir, "clip.mp4"));
        File json = new File(dir, "data.json");
        Files.write(json.toPath(), JSON.getBytes(StandardCharsets.UTF_8));
        return json;
    }

    static File image(File f, int w, int h) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A 32x24, 0.5 s video as MediaMetadataRetriever sees it, with its middle frame. */
    static File video(File f) throws IOException {
        // The shadow answers by path, so the file only has to exist and stays empty.
        f.createNewFile();
        String p = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        // The frame sits at 250000 µs, that is 0.25 s, the middle of the 500 ms duration
        // registered above.
        ShadowMediaMetadataRetriever.addFrame(p, 250_000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        return f;
    }
}
