// Stand-in for the outside support library's native library loader: only the members this project calls.
package org.lasque.tusdkpulse.core.utils;

public class NativeLibraryHelper {

    /** The native libraries of the SDK's parts, by the name System.loadLibrary takes. */
    public enum NativeLibType {
        LIB_PULSE("pulse"),
        LIB_FILTER("pulse-filter"),
        LIB_EDITOR("pulse-editor"),
        LIB_EVA("pulse-eva");

        private final String mName;

        NativeLibType(String name) {
            mName = name;
        }
    }

    private static final NativeLibraryHelper sShared = new NativeLibraryHelper();

    public static NativeLibraryHelper shared() {
        return sShared;
    }

    /** Loads that part's native library. */
    public void loadLibrary(NativeLibType type) {
        System.loadLibrary(type.mName);
    }
}
