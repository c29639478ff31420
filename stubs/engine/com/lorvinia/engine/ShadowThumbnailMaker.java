// Stand-in for the native engine (not the real decoders): ThumbnailMaker's natives. A thumbnail is the
// frame that MediaMetadataRetriever gives for the time (ms), at the sync frame before it.
package com.lorvinia.engine;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.ThumbnailMaker;

@Implements(ThumbnailMaker.class)
public class ShadowThumbnailMaker {

    @RealObject
    private ThumbnailMaker realMaker;

    @Implementation
    protected boolean nativeInit(String path, int flags) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            close(retriever);
            return false;
        }
        Handles.attach(realMaker, retriever);
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Object retriever = Handles.release(handle);
        if (retriever instanceof MediaMetadataRetriever)
            close((MediaMetadataRetriever) retriever);
    }

    @Implementation
    protected Bitmap nativeReadImage(long handle, long ts) {
        MediaMetadataRetriever retriever = Handles.get(handle, MediaMetadataRetriever.class);
        if (retriever == null || ts < 0)
            return null;
        return retriever.getFrameAtTime(ts * 1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
    }

    private static void close(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
