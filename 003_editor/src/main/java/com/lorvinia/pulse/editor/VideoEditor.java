/*
 * Exposes a native video editing engine to Java. One of the create methods builds it from an
 * EditorModel or an OpenConfig; update, build, getModel, destroy and the player and producer calls
 * then pass nativeHandle to their native counterparts. mPlayer and mProducer each track at most
 * one instance. newPlayer and newProducer reset the native side of an earlier instance before
 * making another, and the nested classes forward their own lifecycle calls using the handle they
 * inherit.
 */
package com.lorvinia.pulse.editor;

import android.util.Log;

/**
 * 视频编辑器
 *
 * 含有如下功能模块： 1.轨道管理Track Composition 2.预览播放Player 3.视频编码输出Producer
 *
 * 每个VideoEditor对象同一时刻只保留一个Player和一个Producer, 创建新的Player或Producer时,之前已经存在的会被重置.
 *
 */
public class VideoEditor {

  private final String TAG = "VideoEditor";

  /**
   * 视频编辑输入参数
   */
  static public class OpenConfig {

    /**
     * Width and height have no defaults, so they stay 0 unless the caller sets them; the other
     * fields start at values such as 25 frames and 44100 Hz.
     */
    public int width; /**< 输出视频宽度 */
    public int height; /**< 输出视频高度 */
    public int framerate = 25; /**< 输出视频帧率 */
    public int channels = 1; /**< 输出音频声道 */
    public int sample_rate = 44100; /**< 输出音频采样率 */
    public long initial_duration = 30000; /**< 初始长度 */
  }

  /**
   * 播放器模块
   */
  static public class Player extends com.lorvinia.pulse.Player {
    public boolean open() {
      return nativeInit();
    }

    public void close() {
      nativeRelease(nativeHandle);
    }

    /**
     * lock and unlock share one native call and differ only in the boolean flag.
     */
    public void lock() {
      nativeLock(nativeHandle, true);
    }

    public void unlock() {
      nativeLock(nativeHandle, false);
    }

    private native boolean nativeInit();

    private native void nativeRelease(long handle);

    private native void nativeLock(long handle, boolean isLock);
  }

  /**
   * 导出模块
   */
  static public class Producer extends com.lorvinia.pulse.Producer {
    public boolean init(String output) {
      // A null or empty path returns false before any native call is made.
      if (output == null || output.isEmpty()) {
        return false;
      }

      return nativeInit(output);
    }

    public void release() {
      nativeRelease(nativeHandle);
    }

    private native boolean nativeInit(String output);

    private native void nativeRelease(long handle);
  }

  /**
   * Passed to every native call except the two create ones; no Java method in this class assigns
   * it.
   */
  private long nativeHandle;
  private Player mPlayer;
  private Producer mProducer;
  /**
   * No method in this class assigns the context or the two compositions, so getContext,
   * videoComposition and audioComposition return whatever these fields hold, null by default.
   */
  private EditorContext mCtx;
  private Composition mVideoComp, mAudioComp;

  public void destroy() {
    // Only the native side is released; mPlayer and mProducer keep their references, so getPlayer
    // and getProducer can still return objects afterwards.
    nativeRelease(nativeHandle);
  }

  /**
   * 创建模型
   * 
   * @param model EditorModel
   * @return result
   */
  public boolean create(EditorModel model) {
    if (model == null) {
      Log.e(TAG, "empty model!");
      return false;
    }

    return nativeInitModel(model);
  }

  /**
   * 创建模型
   * 
   * @param cfg OpenConfig
   * @return result
   */
  public boolean create(OpenConfig cfg) {
    if (cfg == null) {
      Log.e(TAG, "empty config!");
      return false;
    }

    return nativeInitConfig(cfg);
  }

  /**
   * 更新模型
   * 
   * @param cfg OpenConfig
   * @return result
   */
  public boolean update(OpenConfig cfg) {
    if (cfg == null) {
      Log.e(TAG, "empty config!");
      return false;
    }

    return nativeUpdateConfig(nativeHandle, cfg);
  }

  /**
   * 创建播放引擎,同时只能创建一个 每个VideoEditor只能创建一个播放引擎,创建新的播放引擎时前一个会失效.
   * 
   * @return Player
   */
  public Player newPlayer() {
    // Resetting the old player first means a failed native init below leaves the editor with no
    // player at all: getPlayer returns null and the previous one has already been reset.
    if (mPlayer != null) {
      nativeResetPlayer(nativeHandle);
      mPlayer = null;
    }

    // 创建新的播放引擎
    Player player = new Player();
    if (!nativeInitPlayer(nativeHandle, player)) {
      return null;
    }

    // Stored only after native init succeeds, so mPlayer never refers to a player whose init
    // returned false.
    mPlayer = player;

    return mPlayer;
  }

  /**
   * 清理播放引擎 每个VideoEditor只能创建一个播放引擎,调用此函数及表示不再使用播放引擎
   */
  public void resetPlayer() {
    // The native reset runs only when a player exists, but the field is cleared either way, so a
    // second call makes no native call.
    if (mPlayer != null) {
      nativeResetPlayer(nativeHandle);
    }
    mPlayer = null;
  }

  /**
   * 创建导出引擎,同时只能创建一个
   * 
   * 每个VideoEditor只能创建一个导出引擎,创建新的导出引擎时前一个会失效.
   * 
   * @return Producer
   */
  public Producer newProducer() {
    // Same order as newPlayer: a failed nativeInitProducer leaves mProducer null with the earlier
    // producer already reset.
    if (mProducer != null) {
      nativeResetProducer(nativeHandle);
      mProducer = null;
    }

    // 创建新的导出引擎
    Producer producer = new Producer();
    if (!nativeInitProducer(nativeHandle, producer)) {
      return null;
    }

    mProducer = producer;

    return mProducer;
  }

  /**
   * 清理导出引擎
   * 
   * 每个VideoEditor只能创建一个导出引擎,调用此函数及表示不再使用导出引擎
   */
  public void resetProducer() {
    if (mProducer != null) {
      nativeResetProducer(nativeHandle);
    }
    mProducer = null;
  }

  /**
   * 获取当前VideoEditor关联的Player
   * 
   * @return the Player
   */
  public Player getPlayer() {
    return mPlayer;
  }

  /**
   * 获取当前VideoEditor关联的Producer
   * 
   * @return Producer
   */
  public Producer getProducer() {
    return mProducer;
  }

  /**
   * 获取编辑器上下文
   * 
   * @return EditorContext
   */
  public EditorContext getContext() {
    return mCtx;
  }

  /**
   * 重新构建Composition
   * 此方法用来重建VideoComposition和AudioComposition
   * 
   * @return 状态值
   */
  public boolean build() {

    return nativeBuild(nativeHandle);
  }

  /**
   * 获取视频Composition
   * 
   * @return videoComposition
   */
  public Composition videoComposition() {
    return mVideoComp;
  }

  /**
   * 获取音频Composition
   * 
   * @return AudioComposition
   */
  public Composition audioComposition() {
    return mAudioComp;
  }

  /**
   * 获取编辑模型
   * 
   * @return EditorModel
   */
  public EditorModel getModel() {
    return nativeGetModel(nativeHandle);
  }

  private native boolean nativeInitModel(EditorModel model);

  private native boolean nativeInitConfig(OpenConfig config);

  private native void nativeRelease(long handle);

  private native boolean nativeUpdateConfig(long handle, OpenConfig config);

  private native boolean nativeInitPlayer(long handle, Player player);

  private native void nativeResetPlayer(long handle);

  private native boolean nativeInitProducer(long handle, Producer producer);

  private native void nativeResetProducer(long handle);

  private native boolean nativeBuild(long handle);

  private native EditorModel nativeGetModel(long handle);
}
