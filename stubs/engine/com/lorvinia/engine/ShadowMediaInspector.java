// Stand-in for the native engine (not the real demuxer): MediaInspector's natives. A file's streams
// come from its track formats as MediaExtractor reports them; a file with no tracks that decodes as an
// image gives one Image stream of its size. The track readers here serve the players and producers too.
package com.lorvinia.engine;

import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lorvinia.pulse.MediaInspector;
import com.lorvinia.pulse.MediaInspector.MediaInfo;

@Implements(MediaInspector.class)
public class ShadowMediaInspector {

    /** The track formats of the file at path; none for a null path or one that cannot be read. */
    public static List<MediaFormat> tracks(String path) {
        List<MediaFormat> formats = new ArrayList<>();
        if (path == null)
            return formats;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++)
                formats.add(extractor.getTrackFormat(i));
        } catch (IOException e) {
            formats.clear();
        } finally {
            extractor.release();
        }
        return formats;
    }

    /** The longest track duration in ms (KEY_DURATION is in µs), 0 if no track has one. */
    public static long durationMs(List<MediaFormat> formats) {
        long us = 0;
        for (MediaFormat f : formats)
            us = Math.max(us, f.getNumber(MediaFormat.KEY_DURATION, 0).longValue());
        return us / 1000;
    }

    private static int intOf(MediaFormat f, String key) {
        return f.getNumber(key, 0).intValue();
    }

    @Implementation
    protected MediaInfo nativeInspect(String filename) {
        List<MediaInfo.AVItem> streams = new ArrayList<>();
        for (MediaFormat f : tracks(filename)) {
            String mime = String.valueOf(f.getString(MediaFormat.KEY_MIME));
            MediaInfo.AVItem item;
            if (mime.startsWith("video/")) {
                MediaInfo.Video v = new MediaInfo.Video();
                v.width = intOf(f, MediaFormat.KEY_WIDTH);
                v.height = intOf(f, MediaFormat.KEY_HEIGHT);
                v.rotation = intOf(f, MediaFormat.KEY_ROTATION);
                v.framerate = f.getNumber(MediaFormat.KEY_FRAME_RATE, 0).doubleValue();
                v.profile = intOf(f, MediaFormat.KEY_PROFILE);
                v.level = intOf(f, MediaFormat.KEY_LEVEL);
                v.codec_name = mime.substring("video/".length());
                item = v;
            } else if (mime.startsWith("audio/")) {
                MediaInfo.Audio a = new MediaInfo.Audio();
                a.channels = intOf(f, MediaFormat.KEY_CHANNEL_COUNT);
                a.sampleRate = intOf(f, MediaFormat.KEY_SAMPLE_RATE);
                item = a;
            } else {
                continue;
            }
            item.bitrate = intOf(f, MediaFormat.KEY_BIT_RATE);
            item.duration = durationMs(List.of(f));
            streams.add(item);
        }
        if (streams.isEmpty() && filename != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                MediaInfo.Image image = new MediaInfo.Image();
                image.width = bounds.outWidth;
                image.height = bounds.outHeight;
                streams.add(image);
            }
        }
        MediaInfo info = new MediaInfo();
        info.streams = streams.toArray(new MediaInfo.AVItem[0]);
        return info;
    }
}
