/*
 * Checks that every key, including empty and null, gets permission 0 and fails checkPermission.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void theLicenceCheckRefusesEveryKey() {
        PermissionManager pm = PermissionManager.getInstance();
        // Empty and null keys are refused the same way, without throwing.
        for (String key : new String[] {"fe.record", "fe.flt.speed", "", null}) {
            assertEquals(0, pm.getPermission(key));
            assertFalse(pm.checkPermission(key));
        }
    }
}
