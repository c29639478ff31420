/*
 * Holds audio stream parameters added to the fields of StreamInfo.
 */
package com.lorvinia.pulse;

/**
 * 音频参数信息
 */
public class AudioStreamInfo extends StreamInfo {
    public int channels ;       /**< 通道数 */
    public int sampleRate ;     /**< 采样率 */
    public int sampleCount ;    /**< 采样数 */
}
