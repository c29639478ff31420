package com.lorvinia.pulse.editor.effects;

/**
 * 视频冻结效果数据定义
 * 
 */
public class VideoFreezeEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:FREEZE";
	/** 配置项目 (冻结位置) */
	public static final String CONFIG_FREEZE_POS = "freeze-pos";
	/** 配置项目 (冻结持续时间) */
	public static final String CONFIG_FREEZE_DURATION = "freeze-duration";
}
