/*
 * Checks that AssetsMapper copies an asset into an "assets" folder under the first external cache
 * dir. The copy is named after the asset path with the slash turned into an underscore, holds the
 * same bytes as the file in src/test/assets, and the returned path points at it.
 */
package com.lorvinia.pulse.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lorvinia.pulse.TestAssets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsMapperTest {

    @Test
    public void copiesAnAssetIntoTheCacheFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestAssets.serve(ctx);
        AssetsMapper mapper = new AssetsMapper(ctx);

        String path = mapper.mapAsset("mapper/sample.txt");

        assertEquals(new File(new File(ctx.getExternalCacheDirs()[0], "assets"), "mapper_sample.txt").getPath(), path);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/mapper/sample.txt")), Files.readAllBytes(Paths.get(path)));
        // The missing-asset lookup comes after a successful copy on the same mapper and must give
        // null rather than throw.
        assertNull(mapper.mapAsset("mapper/missing.txt"));
    }
}
