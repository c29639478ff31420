// Stand-in for what Robolectric's MediaCodec replacement leaves out (not a real encoder): the input
// Surface of a surface-fed encoder. createInputSurface gives a Surface; each frame swapped into an EGL
// window surface made on it (ShadowEGLStrings) is queued as an empty input buffer at the presentation
// time last set for that EGL surface (ShadowEGLExt), and signalEndOfInputStream queues the
// end-of-stream buffer, so the encoder's output follows the frames drawn into it. Like a stalled
// codec, a frame is dropped when no input buffer is free.
package com.lorvinia.engine;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowMediaCodecSurface extends ShadowMediaCodec {

    @RealObject
    private MediaCodec real;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        ShadowEGLStrings.onSwap(surface, egl -> queue(ShadowEGLExt.presentationTimeNs(egl) / 1000, 0));
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // An end-of-stream buffer is queued here only if an input buffer is free at once, whereas
        // the platform's call signals end of stream with no free input buffer needed.
        queue(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queue(long ptsUs, int flags) {
        int index = real.dequeueInputBuffer(0);
        if (index >= 0) {
            real.queueInputBuffer(index, 0, 0, ptsUs, flags);
        }
    }
}
