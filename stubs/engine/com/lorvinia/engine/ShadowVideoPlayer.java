// Stand-in for the native engine (not the real decoders): VideoPlayer's natives. Opening a file makes
// a player clock over the duration of its tracks, as MediaExtractor reports them.
package com.lorvinia.engine;

import android.media.MediaFormat;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.VideoPlayer;

@Implements(VideoPlayer.class)
public class ShadowVideoPlayer extends ShadowPlayer {

    @RealObject
    private VideoPlayer realPlayer;

    @Implementation
    protected boolean nativeInit(String filePath) {
        List<MediaFormat> tracks = ShadowMediaInspector.tracks(filePath);
        if (tracks.isEmpty())
            return false;
        open(realPlayer, ShadowMediaInspector.durationMs(tracks));
        return true;
    }
}
