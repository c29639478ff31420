/*
 * Packs every regular file under src/test/assets into a zip in the cache directory and adds the
 * zip to the context's AssetManager, so tests can open those files as assets.
 */
package com.lorvinia.pulse;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the files under src/test/assets as the application's assets. Robolectric 4.18.1 (binary
 * resources) reads app assets only from a resource APK, never from a folder, so they are packed into
 * an assets-only zip and added to the application's AssetManager.
 */
public final class TestAssets {
    private TestAssets() {
    }

    public static void serve(Context ctx) throws IOException {
        Path root = Paths.get("src/test/assets");
        File zip = new File(ctx.getCacheDir(), "test-assets.zip");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorted so the zip's entry order does not depend on walk order.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path f : files) {
                // Entry names sit under assets/ and use forward slashes whatever the host
                // separator.
                out.putNextEntry(new ZipEntry("assets/" + root.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        // addAssetPath returns 0 when the path is not added, and that is turned into an
        // IOException.
        if (ctx.getAssets().addAssetPath(zip.getPath()) == 0)
            throw new IOException("assets not added: " + zip);
    }
}
