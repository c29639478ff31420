// Stand-in for the native engine (not the real image loader): ResourceManager's natives. An image is
// the file decoded as it is.
package com.lorvinia.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lorvinia.pulse.ResourceManager;

@Implements(ResourceManager.class)
public class ShadowResourceManager {

    @Implementation
    protected Bitmap nativeGetImage(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
