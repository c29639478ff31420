package com.lorvinia.pulse.eva;

import android.util.Log;

import com.lorvinia.pulse.Player;

/**
 *  Eva播放器
 */
public class EvaPlayer extends Player {
    private final String TAG = "EvaPlayer";

    public EvaPlayer() {

    }

    /**
     * 使用EvaModel打开播放器
     * @param model eva印象
     * @return  印象载入成功返回true
     */
    public boolean open(EvaModel model) {
        // A null model is rejected here, so nativeInit never receives null; the failure is logged
        // and false is returned.
        if (model == null) {
            Log.e(TAG, "empty model!");
            return false;
        }
        return nativeInit(model);
    }

    /**
     * 使用EvaModel文件路径打开播放器
     * @param path 印象资源路径
     * @return 印象载入成功返回true
     */
    public boolean open(String path) {
        // A null or empty path returns false before any EvaModel is created.
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "empty path!");
            return false;
        }
        EvaModel model = new EvaModel();
        // If the model cannot be built from the path, the method stops here and nativeInit is
        // never called.
        if (!model.create(path)) {
            Log.e(TAG, "could not create Model for path: " + path);
            return false;
        }
        return nativeInit(model);
    }

    /**
     * 更新文字
     * @param id   文字标识符
     * @param text 需要替换的文字内容
     * @return 更新成功返回true
     */
    public boolean updateText(String id, String text) {
        // The inherited nativeHandle is passed as it stands, and id and text go to native code
        // unchecked.
        return nativeUpdateText(nativeHandle, id, text);
    }

    /**
     * 更新文字
     * @param textItem 获取的文字替换项
     * @return 更新成功返回true
     */
    public boolean updateText(EvaModel.TextReplaceItem textItem) {
        // The item's fields are read directly, so a null textItem throws NullPointerException.
        return  nativeUpdateText(nativeHandle, textItem.id, textItem.text);
    }

    /**
     * 更新图片
     * @param id 图片标识符
     * @param resPath 图片路径
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateImage(String id, String resPath, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateImage(nativeHandle, id, resPath, config);
    }

    /**
     * 更新图片
     * @param imageItem  获取的图片替换项
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateImage(EvaModel.VideoReplaceItem imageItem, EvaReplaceConfig.ImageOrVideo config) {
        // This overload takes a VideoReplaceItem and forwards its id and resPath. A null item
        // throws NullPointerException.
        return nativeUpdateImage(nativeHandle, imageItem.id, imageItem.resPath, config);
    }

    /**
     * 更新视频
     * @param id 视频标识符
     * @param resPath 视频资源路径
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateVideo(String id, String resPath, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateVideo(nativeHandle, id, resPath, config);
    }

    /**
     * 更新视频
     * @param videoItem 获取的视频替换项
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateVideo(EvaModel.VideoReplaceItem videoItem, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateVideo(nativeHandle, videoItem.id, videoItem.resPath, config);
    }

    /**
     * 更新音频
     * @param id 音频标识符
     * @param resPath 音频文件路径
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateAudio(String id, String resPath, EvaReplaceConfig.Audio config) {
        return nativeUpdateAudio(nativeHandle, id, resPath, config);
    }

    /**
     * 更新音频
     * @param audioItem 获取的音频替换项
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateAudio(EvaModel.AudioReplaceItem audioItem, EvaReplaceConfig.Audio config) {
        return nativeUpdateAudio(nativeHandle, audioItem.id, audioItem.resPath, config);
    }

    /**
     * Unlike the update calls, init receives only the model and no handle argument.
     */
    private native boolean nativeInit(EvaModel model);

    private native boolean nativeUpdateText(long nativeHandle, String id, String text);

    private native boolean nativeUpdateImage(long nativeHandle, String id, String resPath, EvaReplaceConfig.ImageOrVideo config);

    private native boolean nativeUpdateVideo(long nativeHandle, String id, String resPath, EvaReplaceConfig.ImageOrVideo config);

    private native boolean nativeUpdateAudio(long nativeHandle, String id, String resPath, EvaReplaceConfig.Audio config);
}
