/*
 * Wraps a native director that is opened from an EvaModel or from a model file path. After that,
 * each call passes the stored handle to native methods that swap text, image, video and audio
 * content, set audio mix weights, turn performance tracking on or off, and read render times. The
 * director holds at most one Player and at most one Producer at a time: each is made by its new
 * call and detached by the matching reset call. Native code reports each rendered frame through
 * nativeCallOnFrameRendered, which passes it to every listener registered with addFrameListener; a
 * lock on the listener list guards these calls.
 */
package com.lorvinia.pulse.eva;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.LinkedList;

public class EvaDirector
{
    private final String TAG = "EvaDirector";
    /**
     * Element type of the list that getSortedRenderTimes hands to native code; no Java code here
     * creates one, so every entry comes from the native side.
     */
    public static class EvaRenderInfo {
        public long render_time;
        public String layer_id;
    }
    @Keep
    protected long nativeHandle;
    /**
     * Releases the native director through the stored handle and clears mSelf; mPlayer and
     * mProducer are left as they are, since only resetPlayer and resetProducer detach them.
     */
    public void close() {
        nativeRelease(nativeHandle);
        mSelf = null;
    }

    private native boolean nativeInit(EvaModel model, String user_data_json);

    private native void nativeRelease(long handle);

    /**
     * A null model logs an error and returns false with no native work; otherwise the result is
     * whatever nativeInit reports, with user_data_json passed on as given.
     */
    public boolean open(EvaModel model, String user_data_json) {
        if (model == null) {
            Log.e(TAG, "empty model!");
            return false;
        }
        return nativeInit(model, user_data_json);
    }
    /**
     * A null or empty path, or an EvaModel whose create fails, gives false before nativeInit runs;
     * create(path) loads the model as ModelType.STATIC.
     */
    public boolean open(String path, String user_data_json) {
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "empty path!");
            return false;
        }

        EvaModel model = new EvaModel();
        if (!model.create(path)) {
            Log.e(TAG, "could not create Model for path: " + path);
            return false;
        }
        return nativeInit(model, user_data_json);
    }
    /**
     * Behaves like open(model, user_data_json) with an empty user-data string.
     */
    public boolean open(EvaModel model) {
        if (model == null) {
            Log.e(TAG, "empty model!");
            return false;
        }
        return nativeInit(model, "");
    }
    /**
     * Behaves like open(path, user_data_json) with an empty user-data string.
     */
    public boolean open(String path) {
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "empty path!");
            return false;
        }

        EvaModel model = new EvaModel();
        if (!model.create(path)) {
            Log.e(TAG, "could not create Model for path: " + path);
            return false;
        }
        return nativeInit(model, "");
    }


    private native boolean nativeInitPlayer(long handle, Player player);

    /**
     * open and close go to this class's own native init and release; close passes the nativeHandle
     * it inherits from the base Player, because a static nested class cannot reach the director's
     * field.
     */
    public static class Player extends com.lorvinia.pulse.Player {
        public boolean open() {
            return nativeInit();
        }
        public void close(){
            nativeRelease(nativeHandle);
        }

        private native boolean nativeInit();

        private native void  nativeRelease(long handle);

    }
    /**
     * Guarded by synchronizing on the list itself, both when adding and when copying for dispatch;
     * listeners are never removed and duplicates are kept, so a listener added twice fires twice
     * per frame.
     */
    @Keep
    private LinkedList<EvaFrameListener> mListeners= new LinkedList<>();
    /**
     * Appends, so listeners fire in the order they were added.
     */
    public void addFrameListener(EvaFrameListener listener){
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Non-null only between a successful newPlayer and the next resetPlayer.
     */
    @Keep
    private Player mPlayer;
    private native void nativeResetPlayer(long handle);
    /**
     * Returns null if a player is already attached (that player stays reachable through getPlayer)
     * or if native binding fails; in the second case mPlayer stays null and a later call can try
     * again.
     */
    public Player newPlayer() {
        if (mPlayer != null) {
            return null;
        }
        Player player = new Player();
        if (!nativeInitPlayer(nativeHandle, player)) {
            return null;
        }
        mPlayer = player;
        return mPlayer;
    }
    /**
     * The native reset runs only when a player is attached, but the field is cleared either way;
     * Player.close is not called here.
     */
    public void resetPlayer(){
        if(mPlayer !=null){
            nativeResetPlayer(nativeHandle);
        }
        mPlayer =null;
    }

    /**
     * Non-null only between a successful newProducer and the next resetProducer.
     */
    @Keep
    private Producer mProducer;

    private native boolean nativeInitProducer(long handle, Producer producer);

    private native void nativeResetProducer(long handle);

    /**
     * init rejects a null or empty config before any native call; release passes the nativeHandle
     * inherited from the base Producer.
     */
    public static class Producer extends com.lorvinia.pulse.Producer {
        public boolean init(String config) {
            if (config == null || config.isEmpty()) {
                return false;
            }
            return nativeInit(config);
        }

        public void release() {
            nativeRelease(nativeHandle);
        }
        private native boolean nativeInit(String config);

        private native void nativeRelease(long handle);
    }



    /**
     * Same rules as newPlayer: null when one is already attached or when native binding fails.
     */
    public Producer newProducer() {
        if (mProducer != null) {
            return null;
        }
        Producer producer = new Producer();
        if (!nativeInitProducer(nativeHandle, producer)) {
            return null;
        }
        mProducer = producer;
        return mProducer;
    }

    /**
     * The native reset runs only when a producer is attached; the field is cleared either way and
     * release is not called.
     */
    public void resetProducer(){
        if(mProducer !=null){
            nativeResetProducer(nativeHandle);
        }
        mProducer=null;
    }
    public Player getPlayer() {
        return mPlayer;
    }

    public Producer getProducer() {
        return mProducer;
    }
    
    private native boolean nativeUpdateText(long handle, String id, String text);

    private native boolean nativeUpdateImage(long handle, String id, String resPath, EvaReplaceConfig.ImageOrVideo conf);

    private native boolean nativeUpdateVideo(long handle, String id, String resPath, EvaReplaceConfig.ImageOrVideo conf);

    private native boolean nativeUpdateAudio(long handle, String id, String resPath, EvaReplaceConfig.Audio conf);

    private native void nativeUpdateAudioMixWeight(long handle, double weight);
    private native void nativeUpdateAudioMixWeightSeparate(long handle, String id, double weight);
    /**
     * The item overloads read id and text or resPath from the item, so a null item throws
     * NullPointerException before any native call.
     */
    public boolean updateText(EvaModel.TextReplaceItem item) {
        return nativeUpdateText(nativeHandle,item.id, item.text);
    }
    /**
     * Image slots also use VideoReplaceItem, which is the type EvaModel.listReplaceableImageAssets
     * returns.
     */
    public boolean updateImage(EvaModel.VideoReplaceItem item, EvaReplaceConfig.ImageOrVideo conf) {
        return nativeUpdateImage(nativeHandle, item.id, item.resPath, conf);
    }
    public boolean updateVideo(EvaModel.VideoReplaceItem item, EvaReplaceConfig.ImageOrVideo conf) {
        return nativeUpdateVideo(nativeHandle, item.id, item.resPath, conf);
    }
    public boolean updateAudio(EvaModel.AudioReplaceItem item, EvaReplaceConfig.Audio conf) {
        return nativeUpdateAudio(nativeHandle, item.id, item.resPath, conf);
    }
    /**
     * The id-based overloads pass the same values straight to native code without reading any
     * item.
     */
    public boolean updateText(String id, String text) {
        return nativeUpdateText(nativeHandle, id, text);
    }

    public boolean updateImage(String id, String resPath, EvaReplaceConfig.ImageOrVideo conf) {
        return nativeUpdateImage(nativeHandle, id, resPath, conf);
    }

    public boolean updateVideo(String id, String resPath, EvaReplaceConfig.ImageOrVideo conf) {
        return nativeUpdateVideo(nativeHandle, id, resPath, conf);
    }

    public boolean updateAudio(String id, String resPath, EvaReplaceConfig.Audio conf) {
        return nativeUpdateAudio(nativeHandle, id, resPath, conf);
    }
    /**
     * One weight for the whole director; updateAudioMixWeightSeparate takes an id to target one
     * audio slot.
     */
    public void updateAudioMixWeight(double weight)
    {
        nativeUpdateAudioMixWeight(nativeHandle, weight);
    }

    public void updateAudioMixWeightSeparate(String id, double weight)
    {
        nativeUpdateAudioMixWeightSeparate(nativeHandle, id, weight);
    }
    private native void nativeSetPerformanceTrackingEnable(long handle, boolean enable);

    public void setPerformanceTrackingEnable(boolean enable) {
        nativeSetPerformanceTrackingEnable(nativeHandle, enable);
    }

    private native boolean nativeGetSortedRenderTimes(long handle,
                                                      ArrayList<EvaRenderInfo> sorted_render_time);

    /**
     * Always returns a new, non-null list; the native call's boolean result is not used, so the
     * caller gets the list as native code left it, which is empty if nothing was added.
     */
    public ArrayList<EvaRenderInfo> getSortedRenderTimes() {
        ArrayList<EvaRenderInfo> render_times = new ArrayList<>();
        nativeGetSortedRenderTimes(nativeHandle, render_times);
        return render_times;
    }


    @Keep
    private void nativeCallOnFrameRendered(float time){
        // A copy, taken under the list's lock, so that a listener may be added while this loop runs.
        ArrayList<EvaFrameListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (EvaFrameListener listener: listeners) {
            listener.onFrameRendered(time);
        }
    }

    @Keep
    private EvaDirector mSelf =this;

}
