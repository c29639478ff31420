/*
 * Loading the class runs its static block, which loads the filter and pulse native libraries.
 * Calling the empty register() is a way to force that loading early.
 */
package com.lorvinia.pulse.filter;

import org.lasque.tusdkpulse.core.utils.NativeLibraryHelper;

public class LorviNiaFilter {
    public static final String SDK_VERSION = "1.0.0";
    public static final String BUILD_VERSION = "1.1.2-202312271106";

    public static void register() { }

    static {
        NativeLibraryHelper nativeHelper = NativeLibraryHelper.shared();
        nativeHelper.loadLibrary(NativeLibraryHelper.NativeLibType.LIB_FILTER);
        nativeHelper.loadLibrary(NativeLibraryHelper.NativeLibType.LIB_PULSE);
    }
}
