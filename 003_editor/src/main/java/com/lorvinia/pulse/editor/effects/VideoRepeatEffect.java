package com.lorvinia.pulse.editor.effects;

/**
 * 视频重复效果数据定义
 * 
 */
public class VideoRepeatEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:REPEAT";
	/** 配置项目 (开始时间) */
	public static final String CONFIG_BEGIN = "begin";
	/** 配置项目 (结束时间) */
	public static final String CONFIG_END = "end";
	/** 配置项目 (重复次数) */
	public static final String CONFIG_REPEAT_COUNT = "repeat-count";
}
