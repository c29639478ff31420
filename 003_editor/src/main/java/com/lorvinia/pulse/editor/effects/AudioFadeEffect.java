package com.lorvinia.pulse.editor.effects;

/** 
 *  音频Fade效果
 */
public class AudioFadeEffect
{
    /** 配置项: 渐变入持续时间 (long)  */
    public static final String CONFIG_FADE_IN_DURATION = "fadein-duration";
    /** 配置项: 渐变出持续时间 (long) */
    public static final String CONFIG_FADE_OUT_DURATION = "fadeout-duration";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:FADE";
}
