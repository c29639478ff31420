// Stand-in for the outside support library's file helper: only the member this project calls.
package org.lasque.tusdkpulse.core.utils;

import java.io.File;

public class FileHelper {

    /** Deletes everything a folder holds, sub-folders included, and keeps the folder itself. */
    public static void deleteSubs(File dir) {
        File[] subs = dir == null ? null : dir.listFiles();
        if (subs == null)
            return;
        for (File f : subs) {
            if (f.isDirectory())
                deleteSubs(f);
            f.delete();
        }
    }
}
