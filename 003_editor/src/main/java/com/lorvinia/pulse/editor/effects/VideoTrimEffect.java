package com.lorvinia.pulse.editor.effects;

/**
 * 视频裁剪效果数据定义
 * 
 */
public class VideoTrimEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:TRIM";
	/** 配置项目 (开始时间) */
	public static final String CONFIG_BEGIN = "begin";
	/** 配置项目 (结束时间) */
	public static final String CONFIG_END = "end";
}
