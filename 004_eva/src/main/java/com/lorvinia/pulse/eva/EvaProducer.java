package com.lorvinia.pulse.eva;

import com.lorvinia.pulse.Producer;

/**
 *  Eva渲染器
 */
public class EvaProducer extends Producer {

    /**
     * 初始化渲染器
     * @param resPath  使用资源路径
     * @param model    eva印象
     * @return  初始化成功返回true
     */
    public boolean init(String resPath, EvaModel model) {
        // Only the model is checked for null. resPath is forwarded as is, even when null or empty.
        if (model == null) {
            return false;
        }
        return nativeInit(resPath, model);
    }

    /**
     * 替换文字
     * @param id 文字标识符
     * @param text 需要替换的文字内容
     * @return 替换成功返回true
     */
    public boolean updateText(String id, String text) {
        // These calls forward the inherited nativeHandle, and their arguments are not checked on
        // the Java side.
        return nativeUpdateText(nativeHandle, id, text);
    }

    /**
     * 替换图片
     * @param id   图片标识符
     * @param resPath 图片路径
     * @param config 更换资源时需要设置的参数
     * @return 替换成功返回true
     */
    public boolean updateImage(String id, String resPath, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateImage(nativeHandle, id, resPath, config);
    }

    /**
     * 替换视频
     * @param id   视频标识符
     * @param resPath 视频路径
     * @param config 更换资源时需要设置的参数
     * @return 替换成功返回true
     */
    public boolean updateVideo(String id, String resPath, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateVideo(nativeHandle, id, resPath, config);
    }

    /**
     * 替换音频
     * @param id   音频标识符
     * @param resPath 音频路径
     * @param config 更换资源时需要设置的参数
     * @return 替换成功返回true
     */
    public boolean updateAudio(String id, String resPath, EvaReplaceConfig.Audio config) {
        return nativeUpdateAudio(nativeHandle, id, resPath, config);
    }

    /**
     * 更新文字
     * @param textItem 获取的文字替换项
     * @return 更新成功返回true
     */
    public boolean updateText(EvaModel.TextReplaceItem textItem) {
        // The item's fields are read directly, so a null item throws NullPointerException.
        return nativeUpdateText(nativeHandle, textItem.id, textItem.text);
    }

    /**
     * 更新图片
     * @param image 图片替换项信息
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateImage(EvaModel.VideoReplaceItem image, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateImage(nativeHandle, image.id, image.resPath, config);
    }

    /**
     * 更新视频
     * @param video 视频替换项信息
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateVideo(EvaModel.VideoReplaceItem video, EvaReplaceConfig.ImageOrVideo config) {
        return nativeUpdateVideo(nativeHandle, video.id, video.resPath, config);
    }

    /**
     * 更新音频
     * @param audio 音频替换项信息
     * @param config 更换资源时需要设置的参数
     * @return 更新成功返回true
     */
    public boolean updateAudio(EvaModel.AudioReplaceItem audio, EvaReplaceConfig.Audio config) {
        return nativeUpdateAudio(nativeHandle, audio.id, audio.resPath, config);
    }

    /**
     * The resPath argument of init arrives here as extraResPath.
     */
    private native boolean nativeInit(String extraResPath, EvaModel model);

    private native boolean nativeUpdateText(long nativeHandle, String id, String text);

    private native boolean nativeUpdateImage(long nativeHandle, String id, String resPath, EvaReplaceConfig.ImageOrVideo config);

    private native boolean nativeUpdateVideo(long nativeHandle, String id, String resPath, EvaReplaceConfig.ImageOrVideo config);

    private native boolean nativeUpdateAudio(long nativeHandle, String id, String resPath, EvaReplaceConfig.Audio config);

}
