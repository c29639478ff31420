/*
 * Checks FileExporter from the outside: an export opened without a licence has its stretch forced
 * to 1 and refuses every image and audio send, and the static merge joins input files byte for
 * byte in the order given. ShadowFileExporter records what reached each exporter's output, so the
 * assertions read its frame and sample counts between open and close.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lorvinia.engine.ShadowFileExporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates name inside the temporary folder and writes text to it as UTF-8; newFile throws if a
     * file of that name already exists, so each name can be used only once per test.
     */
    private File fileWith(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void exportWithoutLicenceKeepsStretchAtOneAndRefusesEverySend() {
        FileExporter exporter = new FileExporter();
        FileExporter.Config config = new FileExporter.Config();
        config.savePath = new File(folder.getRoot(), "out.mp4").getPath();
        config.width = 8;
        config.height = 4;
        config.stretch = 2.0;
        assertTrue(exporter.open(config));
        // open writes the forced value back into the caller's Config, so the 2.0 set above reads
        // back as 1.0 here as well as in the output.
        assertEquals(1.0, config.stretch, 0);
        ShadowFileExporter.Output output = ShadowFileExporter.outputOf(exporter);
        assertEquals(1.0, output.stretch, 0);

        assertFalse(exporter.sendImage(new Image(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), 0), 0));
        assertFalse(exporter.sendAudioData(new byte[1024], 512, 0));
        assertEquals(0, output.frames);
        assertEquals(0, output.samples);
        exporter.close();
        assertNull(ShadowFileExporter.outputOf(exporter));
    }

    @Test
    public void mergeWritesTheInputsInOrderAndNeedsThemAll() throws Exception {
        File a = fileWith("a.mp4", "first;");
        File b = fileWith("b.mp4", "second");
        File out = new File(folder.getRoot(), "merged.mp4");
        assertTrue(FileExporter.MergeVideoFiles(out.getPath(), new String[] {a.getPath(), b.getPath()}));
        // "first;" followed directly by "second" shows the inputs are joined in array order with
        // nothing written between them.
        assertArrayEquals("first;second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));

        File never = new File(folder.getRoot(), "never.mp4");
        String missing = new File(folder.getRoot(), "missing.mp4").getPath();
        // The first input exists but the second does not; the merge then fails and creates no
        // output file at all, not even a partial one.
        assertFalse(FileExporter.MergeVideoFiles(never.getPath(), new String[] {a.getPath(), missing}));
        assertFalse(never.exists());
    }
}
