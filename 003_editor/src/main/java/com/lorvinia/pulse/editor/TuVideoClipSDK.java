/*
 * Loads the editor and pulse native libraries when the class is first initialized, so that the
 * native methods they provide can be linked.
 */
package com.lorvinia.pulse.editor;

import org.lasque.tusdkpulse.core.utils.NativeLibraryHelper;

/**
 * 短视频裁剪引擎版本 1.0.5
 */
public class TuVideoClipSDK {
    /** 版本号 */
    public static final String SDK_VERSION = "1.0.5";
    /** 编译版本 */
    public static final String BUILD_VERSION = SDK_VERSION + "-202206241038";

    /**
     * Calling this static method forces class initialization, which runs the static block below
     * and loads both libraries.
     */
    public static void register() {
    }

    static {
        NativeLibraryHelper.shared().loadLibrary(
                NativeLibraryHelper.NativeLibType.LIB_EDITOR);
        NativeLibraryHelper.shared().loadLibrary(
                NativeLibraryHelper.NativeLibType.LIB_PULSE);
    }
}
