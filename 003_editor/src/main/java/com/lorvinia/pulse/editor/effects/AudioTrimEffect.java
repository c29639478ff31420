package com.lorvinia.pulse.editor.effects;

/** 
 *  音频裁剪
 */
public class AudioTrimEffect
{
    /** 配置项: 起始位置  (long) */
    public static final String CONFIG_BEGIN = "begin";
    /** 配置项: 结束位置, 请大于起始位置  (long) */
    public static final String CONFIG_END = "end";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:TRIM";
    
}
