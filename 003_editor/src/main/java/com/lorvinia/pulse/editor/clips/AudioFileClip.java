/*
 * Holds only string constants for an audio file clip: its type name and the keys for source path,
 * trim start and trim duration.
 */
package com.lorvinia.pulse.editor.clips;

/**
 * 音频文件Clip的配置定义
 * 
 */
public class AudioFileClip {
  
  public final static String TYPE_NAME = "a:FILE";
  
  /**
   * 资源路径配置
   */
  public final static String CONFIG_PATH  = "path";
  
  /**
   * 裁剪起点
   */
  public final static String CONFIG_TRIM_START  = "trim-start";
  
  /**
   * 裁剪时长配置
   */
  public final static String CONFIG_TRIM_DURATION  = "trim-duration";
  
}
