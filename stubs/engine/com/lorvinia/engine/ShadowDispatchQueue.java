// Stand-in for the native engine (not the real task queue): DispatchQueue's natives. A queue is one
// thread that runs its tasks in the order they came.
package com.lorvinia.engine;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.DispatchQueue;

@Implements(DispatchQueue.class)
public class ShadowDispatchQueue {

    /** What a queue handle holds: its executor and the thread that runs it. */
    public static class Queue {
        private volatile Thread mThread;
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "dispatch-queue-stand-in");
            t.setDaemon(true);
            mThread = t;
            return t;
        });

        void runSync(Runnable r) {
            if (Thread.currentThread() == mThread) {
                r.run();
                return;
            }
            Future<?> done = mExecutor.submit(r);
            try {
                done.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
            }
        }
    }

    @RealObject
    private DispatchQueue realQueue;

    @Implementation
    protected boolean nativeInit() {
        Handles.attach(realQueue, new Queue());
        return true;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Object queue = Handles.release(handle);
        if (queue instanceof Queue)
            ((Queue) queue).mExecutor.shutdown();
    }

    @Implementation
    protected void nativeRunSync(long handle, Runnable runnable) {
        Queue q = Handles.get(handle, Queue.class);
        if (q != null && runnable != null)
            q.runSync(runnable);
    }

    @Implementation
    protected void nativeRunAsync(long handle, Runnable runnable) {
        Queue q = Handles.get(handle, Queue.class);
        if (q != null && runnable != null)
            q.mExecutor.execute(runnable);
    }
}
