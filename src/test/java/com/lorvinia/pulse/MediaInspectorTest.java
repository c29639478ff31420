/*
 * Checks what MediaInspector reports for a two-track media file built by TestMedia, for a PNG, and
 * for files it cannot read.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import com.lorvinia.pulse.MediaInspector.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaInspectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void describesEachTrackOfAFile() throws Exception {
        MediaFormat video = TestMedia.video(640, 360, 2500);
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // Tracks are passed as format and byte-array pairs; inspect lists them in that order, so
        // the video stream is first.
        String path = TestMedia.withTracks(tmp.newFile("in.mp4"),
                video, new byte[4], TestMedia.audio(48000, 1, 2400), new byte[4]);

        MediaInfo info = MediaInspector.shared().inspect(path);
        assertEquals(2, info.streams.length);
        MediaInfo.Video v = (MediaInfo.Video) info.streams[0];
        assertEquals(640, v.width);
        assertEquals(360, v.height);
        assertEquals(90, v.rotation);
        assertEquals(25, v.framerate, 0);
        assertEquals(2500, v.duration);
        // The codec name comes back as avc for the format TestMedia.video builds.
        assertEquals("avc", v.codec_name);
        MediaInfo.Audio a = (MediaInfo.Audio) info.streams[1];
        assertEquals(1, a.channels);
        assertEquals(48000, a.sampleRate);
        assertEquals(2400, a.duration);
    }

    @Test
    public void givesAnImagesSizeAndNoStreamsForOtherFiles() throws Exception {
        String png = TestMedia.png(tmp.newFile("a.png"), Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        // An image is described as a single Image stream carrying its pixel size.
        MediaInfo.Image image = (MediaInfo.Image) MediaInspector.shared().inspect(png).streams[0];
        assertEquals(7, image.width);
        assertEquals(5, image.height);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // bytes that are no image decode to nothing, as on a device
        // An empty file and a null path both give an empty streams array rather than an exception.
        assertEquals(0, MediaInspector.shared().inspect(tmp.newFile("none.mp4").getPath()).streams.length);
        assertEquals(0, MediaInspector.shared().inspect(null).streams.length);
    }
}
