/*
 * Lists the string codes for rotation and flip modes and wraps a native object that combines those
 * modes. ModeTransfer hands the starting mode to native code when it is constructed. Each Apply
 * method passes nativeHandle to a native call that applies a mirror, a flip or a 90-degree turn
 * and returns the resulting mode string. finalize releases the handle.
 */
package com.lorvinia.pulse.editor.effects;

/**
 * 视频变换效果数据定义
 * 
 */
public class VideoTransformEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:TRANSFORM";
	/** 配置项目 (变换模式) */
	public static final String CONFIG_MODE = "mode";

	/** 变换模式 (无处理) */
	public static final String MODE_None = "none";
	/** 变换模式 (旋转 90° ) */
	public static final String MODE_90 = "90";
	/** 变换模式 (旋转 270° ) */
	public static final String MODE_270 = "270";
	/** 变换模式 (旋转 180° ) */
	public static final String MODE_180 = "180";
	/** 变换模式 (水平镜像) */
	public static final String MODE_HFlip = "hflip";
	/** 变换模式 (垂直镜像) */
	public static final String MODE_VFlip = "vflip";
	/** 变换模式 (垂直镜像 90°) */
	public static final String MODE_VFlip90 = "vflip-90";
	/** 变换模式 (垂直镜像 270°) */
	public static final String MODE_VFlip270 = "vflip-270";

	/**
	 * 变换模式转换器
	 *
	 */
	public static class ModeTransfer
	{
		/**
		 * This handle is passed to every native call in this class, including nativeRelease.
		 */
		private long nativeHandle;

		public ModeTransfer(String transformMode)
		{
			nativeInit(transformMode);
		}

		/**
		 * 应用水平镜像，并返回当前效果
		 */
		public String ApplyMirror()
		{
			return nativeApplyMirror(nativeHandle);
		}

		/**
		 * 应用垂直镜像，并返回当前效果
		 */
		public String ApplyFlip()
		{
			return nativeApplyFlip(nativeHandle);
		}

		/**
		 * 旋转模式（顺时针或者逆时针90度），并返回当前效果
		 *
		 * @param clock  true : 顺时针旋转，false : 逆时针旋转
		 */
		public String ApplyRotate(boolean clock)
		{
			// ApplyRotateCW and ApplyRotateCCW make this same call with clock fixed to true or
			// false.
			return nativeApplyRotate(nativeHandle, clock);
		}
		
		/**
		 * 旋转模式（顺时针90度），并返回当前效果
		 */
		public String ApplyRotateCW()
		{
			return nativeApplyRotate(nativeHandle, true);
		}
		
		/**
		 * 旋转模式（逆时针90度），并返回当前效果
		 */
		public String ApplyRotateCCW()
		{
			return nativeApplyRotate(nativeHandle, false);
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			// The native object is released only when the garbage collector finalizes this object;
			// no other method in this class frees it.
			nativeRelease(nativeHandle);
		}

		private native boolean nativeInit(String transformMode);

		private native void nativeRelease(long handle);

		private native String nativeApplyMirror(long handle);

		private native String nativeApplyFlip(long handle);

		private native String nativeApplyRotate(long handle, boolean clock);
	}
}
