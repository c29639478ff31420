/*
 * A Producer whose init returns false for a null or empty input or output path, before passing
 * both paths to native setup.
 */
package com.lorvinia.pulse;

public class Transcoder extends Producer {
    public Transcoder() {
        super();
    }

    public boolean init(String inputPath, String outputPath) {
        if (inputPath == null || inputPath.isEmpty()) return false;
        if (outputPath == null || outputPath.isEmpty()) return false;

        return nativeInit(inputPath, outputPath);
    }

    private native boolean nativeInit(String inputPath, String outputPath);
}
