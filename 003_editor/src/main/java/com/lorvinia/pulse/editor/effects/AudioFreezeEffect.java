package com.lorvinia.pulse.editor.effects;

/** 
 *  音频Freeze效果
 */
public class AudioFreezeEffect
{
    /** 配置项: 冻结音频位置  (long) */
    public static final String CONFIG_FREEZE_POS = "freeze-pos";
    /** 配置项: 冻结音频持续时间  (long) */
    public static final String CONFIG_FREEZE_DURATION = "freeze-duration";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:FREEZE";
    
}
