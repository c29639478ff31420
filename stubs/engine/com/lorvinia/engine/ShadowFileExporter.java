// Stand-in for the native engine (not the real encoders): FileExporter's natives. An exporter
// counts what it is sent and encodes nothing; merging writes the inputs' bytes one after another.
package com.lorvinia.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.filter.FileExporter;
import com.lorvinia.pulse.filter.Image;

/**
 * Encodes nothing: frames and audio samples sent are only counted on the handle's Output, and a
 * frame counts only when its image has stub pixels.
 */
@Implements(FileExporter.class)
public class ShadowFileExporter {

    /** What an exporter handle holds: where it writes, the stretch it got and what it was sent. */
    public static class Output {
        public final String savePath;
        public final double stretch;
        public volatile int frames;
        public volatile long samples;

        public Output(String savePath, double stretch) {
            this.savePath = savePath;
            this.stretch = stretch;
        }
    }

    @RealObject
    private FileExporter realExporter;

    /** The output behind exporter, or null. */
    public static Output outputOf(FileExporter exporter) {
        return Handles.stateOf(exporter, Output.class);
    }

    @Implementation
    protected boolean nativeOpen(FileExporter.Config config) {
        if (config == null || config.savePath == null)
            return false;
        Handles.attach(realExporter, new Output(config.savePath, config.stretch));
        return true;
    }

    @Implementation
    protected void nativeClose(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeSendImage(long handle, Image image, long pts) {
        Output o = Handles.get(handle, Output.class);
        if (o == null || Handles.stateOf(image, ShadowImage.Pixels.class) == null)
            return false;
        o.frames++;
        return true;
    }

    @Implementation
    protected boolean nativeSendAudioData(long handle, byte[] input, int sampleNum, long pts) {
        Output o = Handles.get(handle, Output.class);
        if (o == null || input == null)
            return false;
        o.samples += sampleNum;
        return true;
    }

    @Implementation
    protected static boolean nativeMergeVideoFiles(String outputFile, String[] inputFiles) {
        if (outputFile == null || inputFiles == null || inputFiles.length == 0)
            return false;
        for (String in : inputFiles)
            if (in == null || !new File(in).isFile())
                return false;
        // Merging just appends each input's raw bytes in order; a write or read error gives false.
        try (OutputStream out = new FileOutputStream(outputFile)) {
            for (String in : inputFiles)
                Files.copy(new File(in).toPath(), out);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
