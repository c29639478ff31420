package com.lorvinia.pulse.editor.effects;

/** 
 *  音频重复 - V2版本(可以让音频重复指定的时长)
 */
public class AudioRepeatEffectV2
{
 
    /** 配置项: 播放持续时间  (long) */
    public static final String CONFIG_DURATION = "duration";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:REPEAT/v2";
}
