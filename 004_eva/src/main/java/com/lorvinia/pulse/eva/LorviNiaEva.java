/*
 * Loads the module's native libraries in a static initializer, which runs once, the first time the
 * class is initialized. register() has an empty body, so calling it only forces that
 * initialization.
 */
package com.lorvinia.pulse.eva;

import org.lasque.tusdkpulse.core.utils.NativeLibraryHelper;

/**
 *  Eva模块入口类
 */
public final class LorviNiaEva {

    /** SDK 版本 */
    public static final String SDK_VERSION = "3.1.2";

    /** TU_TOOLS链接库版本 */
    public static final String TOOLS_VERSION = "2.2.6";

    static {
        // LIB_EVA is loaded before LIB_PULSE.
        NativeLibraryHelper.shared().loadLibrary(NativeLibraryHelper.NativeLibType.LIB_EVA);
        NativeLibraryHelper.shared().loadLibrary(NativeLibraryHelper.NativeLibType.LIB_PULSE);
    }

    /**
     * 注册模块（调用时触发类加载，从而载入原生库）
     */
    public static void register() {

    }
}
