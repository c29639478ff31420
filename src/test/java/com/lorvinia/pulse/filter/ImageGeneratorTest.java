/*
 * Checks that ImageGenerator turns each frame posted to its SurfaceTexture into an Image delivered
 * to its listener. The engine singleton must be initialised before the generator is created and is
 * released only after the generator is destroyed; the listener runs on another thread, so an
 * AtomicReference and a latch carry the image back to the test.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.lorvinia.pulse.Engine;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ImageGeneratorTest {

    @Test
    public void pullsEachFrameOfItsSurfaceTextureAsAnImage() throws Exception {
        assertTrue(Engine.getInstance().init(new Engine.Config()));
        ImageGenerator generator = new ImageGenerator();
        AtomicReference<Image> got = new AtomicReference<>();
        CountDownLatch frame = new CountDownLatch(1);
        generator.setListener((image, time) -> {
            got.set(image);
            frame.countDown();
        });
        assertTrue(generator.create(64, 48));
        SurfaceTexture texture = generator.getSurfaceTexture();

        // A producer, such as a camera, queues a frame into the SurfaceTexture.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));

        assertTrue(frame.await(5, TimeUnit.SECONDS));
        assertEquals(64, got.get().GetWidth());
        assertEquals(48, got.get().GetHeight());
        assertNotEquals(0, got.get().getGLTexture());
        generator.destroy();
        Engine.getInstance().release();
    }
}
