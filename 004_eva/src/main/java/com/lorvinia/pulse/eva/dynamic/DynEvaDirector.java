/*
 * Wraps one native engine, addressed by nativeHandle, and hands out at most one Player and one
 * Producer at a time. open(model) or create() starts the engine, and newPlayer and newProducer
 * then pass the handle to native init. The reset methods empty a slot so a new instance can be
 * made, and close releases the engine. Replacement data comes out through getReplaceItems and goes
 * back in through updateResource and updateAudio. nativeHandle is not assigned anywhere in this
 * class.
 */
package com.lorvinia.pulse.eva.dynamic;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaReplaceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 动态Eva模块
 */
public class DynEvaDirector {
    private static final String TAG = "DynEvaDirector";
    @Keep
    protected long nativeHandle;
    @Keep
    private Player mPlayer;
    @Keep
    private Producer mProducer;

    public DynEvaDirector() {

    }


    /**
     * 创建播放器
     * @return 已有播放器或创建失败时返回null
     */
    public Player newPlayer() {
        // Returns null when a Player already exists, which is the same result as a failed native
        // init. Call resetPlayer first to get a new one.
        if (mPlayer != null) {
            return null;
        }
        Player player = new Player();
        // The Player is stored only after native init succeeds. On failure the slot stays empty,
        // so a later call can try again.
        if (!nativeInitPlayer(nativeHandle, player)) {
            return null;
        }
        mPlayer = player;
        return mPlayer;
    }

    /**
     * 重置播放器
     * 如果已有实例，通知底层重置后清除引用
     */
    public void resetPlayer() {
        // The native reset runs only when a Player is held, but the reference is cleared either
        // way. A second call therefore does nothing natively.
        if (mPlayer != null) {
            nativeResetPlayer(nativeHandle);
        }
        mPlayer = null;
    }

    /**
     * 创建渲染器
     * @return 已有渲染器或创建失败时返回null
     */
    public Producer newProducer() {
        // Follows the same single-instance rule as newPlayer: if a Producer already exists, this
        // returns null without creating another.
        if (mProducer != null) {
            return null;
        }
        Producer producer = new Producer();
        // The Producer is stored only after native init succeeds.
        if (!nativeInitProducer(nativeHandle, producer)) {
            return null;
        }
        mProducer = producer;
        return mProducer;
    }

    /**
     * 重置渲染器
     * 如果已有实例，通知底层重置后清除引用
     */
    public void resetProducer() {
        // The native reset runs only when a Producer is held, and the slot is cleared in every
        // case.
        if (mProducer != null) {
            nativeResetProducer(nativeHandle);
        }
        mProducer = null;
    }

    /**
     * 获取播放器
     */
    public Player getPlayer() {
        return mPlayer;
    }

    /**
     * 获取渲染器
     */
    public Producer getProducer() {
        return mProducer;
    }


    /**
     * 获取动态替换数据列表
     *
     * @return 替换项列表，获取失败时返回null
     */
    public List<EvaModel.DynReplaceItem> getReplaceItems() {
        // A null native result is returned as null. A non-null array is wrapped by Arrays.asList,
        // which gives a fixed-size view, so add or remove throws UnsupportedOperationException.
        EvaModel.DynReplaceItem[] items = nativeGetReplaceItems(nativeHandle);
        if (items == null) {
            return null;
        }
        return Arrays.asList(items);
    }

    /**
     * 更改图片/视频资源
     * @param configs 资源替换配置列表
     */
    public void updateResource(ArrayList<EvaReplaceConfig.ImageOrVideo> configs) {
        // The native call returns a boolean, which is discarded here, so the caller gets no
        // success flag.
        nativeUpdateResource(nativeHandle, configs);
    }

    /**
     * 更新音频资源
     * @param path 音频资源路径
     */
    public void updateAudio(String path) {
        // As with updateResource, the native boolean result is not passed back.
        nativeUpdateAudio(nativeHandle, path);
    }

    /**
     * 渲染器
     */
    public static class Producer extends com.lorvinia.pulse.Producer {
        public Producer() {

        }

        /**
         * 初始化渲染器<br>
         * @param  videoFile 视频流文件路径
         * @return 初始化成功返回true
         */
        public boolean init(String videoFile) {
            // TextUtils.isEmpty rejects both null and "", returning false before any native code
            // runs.
            if (TextUtils.isEmpty(videoFile)) {
                return false;
            }
            return nativeInit(videoFile);
        }

        private native boolean nativeInit(String videoFile);

        private native void nativeRelease(long handle);


    }

    /**
     * 播放器
     */
    public static class Player extends com.lorvinia.pulse.Player {
        public Player() {

        }

        /**
         * 初始化播放器
         * @return 初始化成功返回true
         */
        public boolean open() {
            return nativeInit();
        }

        /**
         * 创建动态数据播放器
         */
        private native boolean nativeInit();

        /**
         * 直接关闭播放器
         */
        public void close() {
            // Releases through this Player's own inherited nativeHandle. The director's mPlayer
            // still refers to this object until resetPlayer is called.
            nativeRelease(nativeHandle);
        }

        private native void nativeRelease(long handle);

    }

    /**
     * 创建动态数据主引擎
     *
     * @param model   Eva印象
     * @return 创建成功返回true
     */
    public boolean open(EvaModel model) {
        // A null model is logged and rejected without calling native code.
        if (model == null) {
            Log.e(TAG, "empty model!");
            return false;
        }
        return nativeInit(model);
    }

    /**
     * 关闭动态数据主引擎
     */
    public void close() {
        // Does not touch mPlayer or mProducer. Those references stay set until resetPlayer or
        // resetProducer is called.
        nativeRelease(nativeHandle);
    }

    /**
     * 创建动态数据主引擎
     *
     * @return 创建成功返回true
     */
    public boolean create() {
        // Passes the current nativeHandle to native code, while open passes only the model.
        return nativeCreate(nativeHandle);
    }

    private native boolean nativeInit(EvaModel model);

    private native boolean nativeCreate(long handle);

    private native void nativeRelease(long handle);

    private native boolean nativeInitPlayer(long handle, Player player);

    private native boolean nativeInitProducer(long handle, Producer producer);

    private native void nativeResetPlayer(long handle);

    private native void nativeResetProducer(long handle);

    private native boolean nativeUpdateResource(long handle, ArrayList<EvaReplaceConfig.ImageOrVideo> configs);

    private native boolean nativeUpdateAudio(long handle, String audioPath);

    private native EvaModel.DynReplaceItem[] nativeGetReplaceItems(long handle);
}
