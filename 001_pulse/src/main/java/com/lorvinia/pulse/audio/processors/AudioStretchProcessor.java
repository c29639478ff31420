/*
 * Holds the type name and the real-valued stretch config key for the audio stretch processor.
 */
package com.lorvinia.pulse.audio.processors;

/**
 * 拉伸处理器
 */
public class AudioStretchProcessor {

    public static final String TYPE_NAME = "audio-stretch";

    /**
     * 拉伸倍数配置
     *
     * type is real
     */
    public static final String CONFIG_STRETCH = "stretch";


}
