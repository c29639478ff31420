/*
 * Holds the string keys for the voice-changing processor: its type name, the config key for the
 * integer pitch-type index, and the names of five voice presets.
 */
package com.lorvinia.pulse.audio.processors;

/**
 * 变声处理器
 */
public class AudioPitchProcessor
{
    public static final String TYPE_NAME = "audio-pitch";

    /**
     * 变声配置
     *
     * type is integer, 是变声类型索引
     */
    public static final String CONFIG_PITCH_TYPE = "pitchType";

    /**
     * 正常
     */
    public static final String TYPE_NORMAL = "Normal";

    /**
     * 怪兽
     */
    public static final String TYPE_MONSTER = "Monster";

    /**
     * 大叔
     */
    public static final String TYPE_UNCLE = "Uncle";

    /**
     * 萝莉
     */
    public static final String TYPE_GIRL = "Girl";

    /**
     * 女神
     */
    public static final String TYPE_LOLITA = "Lolita";



}
