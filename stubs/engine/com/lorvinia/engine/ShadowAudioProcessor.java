// Stand-in for the native engine (not the real audio processing): AudioProcessor's natives. A
// processor keeps its type name and config; it does not change the samples.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.audio.AudioContext;
import com.lorvinia.pulse.audio.AudioProcessor;

@Implements(AudioProcessor.class)
public class ShadowAudioProcessor {

    @RealObject
    private AudioProcessor realProcessor;

    @Implementation
    protected boolean nativeInit(AudioContext ctx, String name) {
        return ShadowFilter.init(realProcessor, ctx, ShadowAudioPipe.Context.class, new ShadowFilter.Unit(name));
    }

    @Implementation
    protected boolean nativeInitImpl(AudioContext ctx, long handle) {
        return ShadowFilter.wrap(realProcessor, handle);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeSetConfig(long handle, Config param) {
        return ShadowFilter.setConfig(handle, param);
    }

    @Implementation
    protected Config nativeGetConfig(long handle) {
        return ShadowFilter.getConfig(handle);
    }
}
