package com.lorvinia.pulse.editor.clips;

/**
 * Timeline IMG片段
 */
public class ImageClip
{
    /** 配置项: 文件路径 (String) */
    public static final String CONFIG_PATH = "path";
    /** 配置项: 图片数据 (Blob) */
    public static final String CONFIG_BLOB = "blob";
    /** 配置项: 持续时间 (long) */
    public static final String CONFIG_DURATION = "duration";
    /** 配置项: 最大边 (int) */
    public static final String CONFIG_MAX_SIDE = "max-side";
    /** 片段类型标志 */
    public static final String TYPE_NAME = "v:IMG";
}
