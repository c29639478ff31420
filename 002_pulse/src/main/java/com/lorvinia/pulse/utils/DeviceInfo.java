/*
 * Builds one lazily created record of device facts: build strings, a core count and hardware name
 * parsed from /proc/cpuinfo, and GL renderer, version and texture limit. The constructor gets the
 * GL facts by running this object on a helper thread, which creates and binds its own GL context.
 * The constructor waits at most one second for that thread. The GL fields are volatile because
 * that thread writes them and may finish after the wait. supportFenceSync stays true unless the
 * renderer string exactly matches an entry in the GPU list.
 */
package com.lorvinia.pulse.utils;

import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Build;

import com.lorvinia.pulse.utils.gl.GLContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;

public class DeviceInfo implements Runnable {

    public int numCore          =   0;
    public String brand         =   "";
    public String hardware      =   "";
    public String model         =   "";
    public String version       =   "";     /* system */

    public volatile String glRenderer    =   "";
    public volatile String glVersion     =   "";

    public volatile int glMaxTextureSize =   0;

    public volatile boolean supportFenceSync   =   true;

    private static DeviceInfo s_info = null;

    private static final LinkedList<String> UnSupportFenceSyncGPU = new LinkedList<String>();
    static {
        UnSupportFenceSyncGPU.add("PowerVR Rogue GE8320");
    }


    /**
     * Synchronized so that concurrent first calls build a single instance; the cpuinfo read and
     * the wait of up to 1 s happen while holding this lock.
     */
    public static synchronized DeviceInfo getInstance() {
        if (s_info == null) {
            s_info = new DeviceInfo();
        }
        return s_info;
    }


    private DeviceInfo() {

        //cpu info
        this.brand = Build.BRAND;
        this.version = Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT;
        this.model = Build.MODEL;
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line = "";
            while ((line = br.readLine()) != null) {
                // "processor : 3" splits into "processor " and " 3"; the key is trimmed and inner
                // spaces become underscores, and each "processor" line adds one core.
                String[] data = line.split(":");
                if (data.length > 1) {
                    String key = data[0].trim().replace(" ", "_");
                    if (key.equals("processor")) {
                        numCore += 1;

                    } else if (key.equals("Hardware")) {
                        hardware = data[1].trim();
                    }
                }
            }
            br.close();

            //gl info
            Thread t = new Thread(this);
            t.start();
            t.join(1000);

        } catch (Exception e) {
            // do nothing!

        }

    }

    @Override
    public void run() {
        GLContext ctx = new GLContext();
        ctx.createForRender();
        ctx.makeCurrent();

        glRenderer = GLES10.glGetString(GLES10.GL_RENDERER);
        glVersion = GLES10.glGetString(GLES10.GL_VERSION);

        int[] outputs = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, outputs, 0);

        this.glMaxTextureSize = outputs[0];

        {
            String sRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if(UnSupportFenceSyncGPU.contains(sRenderer)){
                supportFenceSync= false;
            }
        }

        ctx.unMakeCurrent();
        ctx.destroy();
    }

}
