/*
 * Holds the one value every stream description shares: its duration.
 */
package com.lorvinia.pulse;

/**
 * One stream of a clip or layer, as the engine reports it: an AudioStreamInfo or a
 * VideoStreamInfo.
 */
public class StreamInfo {
    public long duration;       /**< 时长 (ms) */
}
