package com.lorvinia.pulse.editor.effects;

/** 
 *  音频伸缩
 */
public class AudioStretchEffect
{
    /** 配置项: 伸缩比 (int) */
    public static final String CONFIG_STRETCH = "stretch";
    /** 配置项: 起始位置  (long) */
    public static final String CONFIG_BEGIN = "begin";
    /** 配置项: 结束位置, 请大于起始位置  (long) */
    public static final String CONFIG_END = "end";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:STRETCH";
    
}
