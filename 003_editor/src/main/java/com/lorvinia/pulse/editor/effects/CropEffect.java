package com.lorvinia.pulse.editor.effects;

/** 
 * 画布裁剪效果项
 * 
 */
public class CropEffect
{
    /** 配置项: 左边百分比 (0-1.0, double) */
    public static final String CONFIG_LEFT = "left";
    /** 配置项: 顶部百分比 (0-1.0, double) */
    public static final String CONFIG_TOP = "top";
    /** 配置项: 右边百分比 (0-1.0, double) */
    public static final String CONFIG_RIGHT = "right";
    /** 配置项: 底部百分比 (0-1.0, double) */
    public static final String CONFIG_BOTTOM = "bottom";
    /** 效果类型标志 */
    public static final String TYPE_NAME = "v:CROP";
}
