// Stand-in for the outside support library's context holder: only the member this project calls.
package org.lasque.tusdkpulse.core;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

public class TuSdkContext {

    /**
     * A folder of that name in the running application's cache folder (the external one when asked
     * and available), made if missing.
     */
    public static File getAppCacheDir(String name, boolean external) {
        Application app = ActivityThread.currentApplication();
        File base = external ? app.getExternalCacheDir() : null;
        File dir = new File(base != null ? base : app.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
