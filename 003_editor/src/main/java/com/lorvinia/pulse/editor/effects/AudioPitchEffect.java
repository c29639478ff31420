package com.lorvinia.pulse.editor.effects;

/** 
 *  音频变声效果
 */
public class AudioPitchEffect
{
    /** 配置项: 变声类型 (String) */
    public static final String CONFIG_TYPE = "pitchType";
    
    /** 变声类型 - 正常 */
    public static final String TYPE_Normal = "Normal";
    /** 变声类型 - 怪兽 */
    public static final String TYPE_Monster = "Monster";
    /** 变声类型 - 老叔 */
    public static final String TYPE_Uncle = "Uncle";
    /** 变声类型 - 少女 */
    public static final String TYPE_Girl = "Girl";
    /** 变声类型 - 萝莉 */
    public static final String TYPE_Lolita = "Lolita";
    
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:PITCH";
}
