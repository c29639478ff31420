/*
 * A Player that opens a file by path through nativeInit and returns whether that call succeeded.
 */
package com.lorvinia.pulse;

/**
 * PULSE VideoPlayer
 */

public class VideoPlayer extends Player {
    public VideoPlayer() {
        super();
    }

    public boolean open(String filePath) {
        return nativeInit(filePath);
    }

    private native boolean nativeInit(String filePath);
}
