package com.lorvinia.pulse.editor.clips;

/**
 * Timeline 静音片段
 *
 */
public class SilenceClip
{
    /** 配置项: 持续时间 (long) */
    public static final String CONFIG_DURATION = "duration";
    /** 片段类型标志 */
    public static final String TYPE_NAME = "a:SILENCE";
}
