package com.lorvinia.pulse.eva;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;


/** The small template the eva tests load. */
final class EvaFixture {

    /**
     * A 0.5 s template (10 frames at 20 fps, 320x240): text_0 "Hello" on frames 0-6, image_0 (40x20 PNG)
     * on frames 2-4 and 6-8, video_0 (32x24) on 0-10, mask_0 on 4-10, audio_0 on 0-10.
     */
    static final String JSON = ("{'w':320,'h':240,'fr':20,'ip':0,'op':10,"
            + "'assets':[{'id':'image_0','nm':'photo','w':40,'h':20,'u':'images/','p':'photo.png'},"
            + "{'id':'video_0','nm':'clip','w':32,'h':24,'u':'','p':'clip.mp4'},"
            + "{'id':'mask_0','nm':'shape','u':'','p':'shape.mp4'},"
            + "{'id':'audio_0','nm':'music','u':'','p':'music.mp3'}],"
            + "'layers':[{'ty':5,'id':'text_0','nm':'title','ip':0,'op':6,'t':{'d':{'k':[{'s':{'t':'Hello'}}]}}},"
            + "{'ty':2,'refId':'image_0','ip':2,'op':4},{'ty':2,'refId':'image_0','ip':6,'op':8},"
            + "{'ty':9,'refId':'video_0','ip':0,'op':10},{'ty':9,'refId':'mask_0','ip':4,'op':10},"
            + "{'ty':6,'refId':'audio_0','ip':0,'op':10}]}").replace('\'', '"');

    private EvaFixture() {
    }

    /** Writes the template as dir/data.json with its image and a video Robolectric's retriever knows; returns data.json. */
    static File write(File dir) throws IOException {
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
        f.createNewFile();
        String p = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        ShadowMediaMetadataRetriever.addFrame(p, 250_000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        return f;
    }

    /** A context whose assets are the template under each name, read from an APK (a zip) written in dir. */
    static Context assets(File dir, String... names) throws IOException {
        File apk = new File(dir, "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry("assets/" + name));
                zip.write(JSON.getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
