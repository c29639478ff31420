package com.lorvinia.pulse.editor.effects;

/** 
 *  音频重复
 */
public class AudioRepeatEffect
{
    /** 配置项: 起始位置  (long) */
    public static final String CONFIG_BEGIN = "begin";
    /** 配置项: 结束位置, 请大于起始位置  (long) */
    public static final String CONFIG_END = "end";
    /** 配置项: 重复的次数  (int) */
    public static final String CONFIG_REPEAT_COUNT = "repeat-count";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:REPEAT";
    
}
