package com.lorvinia.pulse.editor.clips;

/** 
 * Timeline 视频片段
 */
public class VideoFileClip
{
    /** 配置项: 文件路径 (String)  */
    public static final String CONFIG_PATH = "path";
    /** 配置项: 剪切起始位置 (double) */
    public static final String CONFIG_TRIM_START = "trim-start";
    /** 配置项: 剪切持续时间 (double) */
    public static final String CONFIG_TRIM_DURATION = "trim-duration";
    /** 配置项: 是否同步 (Boolean) */
    public static final String CONFIG_IS_SYNC = "sync";
    /** 片段类型标志 */
    public static final String TYPE_NAME = "v:FILE";
}
