// Stand-in for the native engine (not the real decoder or mixer): FileRecordAudioMixer's natives.
// The background file decodes to nothing, so it plays silence and the recording mixes out unchanged.
package com.lorvinia.engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.filter.FileRecordAudioMixer;

@Implements(FileRecordAudioMixer.class)
public class ShadowFileRecordAudioMixer {

    /** What a mixer handle holds: a copy of its config and the recording queued for mixing. */
    public static class Mix {
        public final ShadowConfig.Store config;
        public final ShadowAudioPipe.Fifo recorded = new ShadowAudioPipe.Fifo();

        public Mix(ShadowConfig.Store config) {
            this.config = config;
        }
    }

    @RealObject
    private FileRecordAudioMixer realMixer;

    @Implementation
    protected boolean nativeOpen(Config config) {
        if (config == null)
            return false;
        Handles.attach(realMixer, new Mix(ShadowConfig.copy(ShadowConfig.storeOf(config))));
        return true;
    }

    @Implementation
    protected void nativeClose(long handle) {
        // Only native code resets the handle, which finalize checks for a missing close.
        Handles.release(handle);
        ReflectionHelpers.setField(realMixer, "nativeHandle", 0L);
    }

    @Implementation
    protected int nativeSendPrimaryAudio(long handle, byte[] buf, int size) {
        Mix m = Handles.get(handle, Mix.class);
        if (m == null || buf == null)
            return -1;
        int n = Math.max(0, Math.min(size, buf.length));
        m.recorded.append(buf, n);
        return n;
    }

    @Implementation
    protected int nativeGetPCMForPlay(long handle, byte[] buf, int size) {
        if (Handles.get(handle, Mix.class) == null || buf == null)
            return -1;
        int n = Math.max(0, Math.min(size, buf.length));
        Arrays.fill(buf, 0, n, (byte) 0);
        return n;
    }

    @Implementation
    protected int nativeGetPCMForRecord(long handle, byte[] buf, int size) {
        Mix m = Handles.get(handle, Mix.class);
        if (m == null || buf == null)
            return -1;
        return m.recorded.take(buf, Math.max(0, Math.min(size, buf.length)));
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }
}
