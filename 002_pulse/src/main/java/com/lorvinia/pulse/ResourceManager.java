/*
 * A lazily created singleton that returns a Bitmap for a path from native code. The holder class
 * defers creation until the first getInstance call.
 */
package com.lorvinia.pulse;

import android.graphics.Bitmap;

public class ResourceManager {
    public static ResourceManager getInstance() {
        return Loader.INSTANCE;
    }

    private ResourceManager() {}

    public Bitmap getImage(String path) {
        return nativeGetImage(path);
    }

    private native Bitmap nativeGetImage(String path);

    private static class Loader {
        private static final ResourceManager INSTANCE = new ResourceManager();
    }
}
