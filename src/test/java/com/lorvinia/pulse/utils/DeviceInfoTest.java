/*
 * Checks that DeviceInfo.getInstance always hands back one shared object. Its model and version
 * fields must mirror Build, its core count must be positive, and its fence sync probe must report
 * support under Robolectric.
 */
package com.lorvinia.pulse.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void readsTheCoresAndProbesGlOnItsOwnContext() {
        DeviceInfo info = DeviceInfo.getInstance();
        assertSame(info, DeviceInfo.getInstance());
        assertTrue(info.numCore > 0);
        assertEquals(Build.MODEL, info.model);
        assertEquals(Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT, info.version);
        assertTrue(info.supportFenceSync);
    }
}
