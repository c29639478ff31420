package com.lorvinia.pulse.editor.effects;

/**
 * 视频拉伸效果数据定义
 * 
 */
public class VideoStretchEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:STRETCH";
	/** 配置项目 (拉伸) */
	public static final String CONFIG_STRETCH = "stretch";
	/** 配置项目 (开始时间) */
	public static final String CONFIG_BEGIN = "begin";
	/** 配置项目 (结束时间) */
	public static final String CONFIG_END = "end";
}
