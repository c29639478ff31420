/*
 * Adds a video stream's width, height and frame rate to StreamInfo.
 */
package com.lorvinia.pulse;

public class VideoStreamInfo extends StreamInfo {
    public int width;
    public int height;
    public double framerate;
}
