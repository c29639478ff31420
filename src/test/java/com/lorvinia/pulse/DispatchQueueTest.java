/*
 * Checks that DispatchQueue runs tasks in submission order on one thread other than the caller's.
 * It also checks that runSync called from inside a task runs at once.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {

    @Test(timeout = 5000)
    public void runsTasksInOrderOnItsThread() {
        DispatchQueue queue = new DispatchQueue();
        List<String> done = new ArrayList<>();
        Thread[] ran = new Thread[2];
        queue.runAsync(() -> done.add("a"));
        queue.runAsync(() -> {
            ran[0] = Thread.currentThread();
            // already on the queue: runs inline instead of waiting for itself
            queue.runSync(() -> {
                ran[1] = Thread.currentThread();
                done.add("b");
            });
            done.add("c");
        });
        // runSync from the test thread waits behind a and then the b-c task, so done is complete
        // when the assertions run.
        queue.runSync(() -> done.add("d"));

        assertEquals(Arrays.asList("a", "b", "c", "d"), done);
        assertNotSame(Thread.currentThread(), ran[0]);
        assertEquals(ran[0], ran[1]);
    }
}
