/*
 * Wraps a native detector. detect passes this detector's handle and a DetectorBuffer's handle to
 * native code and wraps the returned long in a DetectResult.
 */
package com.lorvinia.pulse.filter.detector;

import com.lorvinia.pulse.filter.FilterContext;

/**
 * Detector
 */
public class Detector {

    public enum DetectorType {
        NORMAL,     // 普通类型检测器会单独启用检测线程，直接传身帧数据即可
        BUFFER,     // 缓冲类型检测器不会单独启用检测线程，需要传身检测缓冲 DetectorBuffer 对象，线程安全的缓冲机制
    }


    public Detector(DetectorType type, FilterContext ctx) {
        // The enum ordinal is what native code receives, NORMAL as 0 and BUFFER as 1, so
        // reordering the constants changes the meaning.
        do_init(type.ordinal(), ctx);
    }

    /**
     * 进行一次检测
     * @param buffer DetectorBuffer对象
     * @return DetectResult 对象
     */
    public DetectResult detect(DetectorBuffer buffer) {
        long ret = do_detect(this.nativeHandle, buffer.getNativeHandle());
        // A new DetectResult is created for each call, and the caller releases it separately from
        // the buffer.
        return new DetectResult(ret);
    }

    /**
     * 释放
     */
    public void release() {
        do_release(nativeHandle);
    }


    private native boolean do_init(int type, FilterContext ctx);
    private native long do_detect(long handleD, long handleB);
    private native void do_release(long handle);

    protected long nativeHandle = 0;
}
