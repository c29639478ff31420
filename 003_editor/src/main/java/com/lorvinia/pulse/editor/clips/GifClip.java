/*
 * Constant keys for a GIF file clip: type name, source path and duration.
 */
package com.lorvinia.pulse.editor.clips;

public class GifClip {

  public final static String TYPE_NAME = "v:GIF-FILE";

  /**
   * 资源路径配置
   */
  public final static String CONFIG_PATH = "path";
  public final static String CONFIG_DURATION = "duration";
}
