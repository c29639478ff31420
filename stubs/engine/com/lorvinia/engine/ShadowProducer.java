// Stand-in for the native engine (not the real encoders): Producer's natives. A producer writes its
// output from its input through a plain Java writer, firing Producer.State events from its own thread.
package com.lorvinia.engine;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.Producer;

@Implements(Producer.class)
public class ShadowProducer {

    /** Writes a producer's output file from its input, within the range [start, end) in ms. */
    public interface Writer {
        void write(File out, long start, long end) throws Exception;
    }

    /** What a producer handle holds: the Producer, its duration (ms), output and writer. */
    public static class State {
        /** Progress events step through the range by this many ms. */
        public static final long STEP = 40;

        public final Producer producer;
        public final long duration;
        public final File output;
        private final Writer mWriter;
        private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "producer-stand-in");
            t.setDaemon(true);
            return t;
        });
        private volatile boolean mCancelled;
        private boolean mStarted;

        public State(Producer producer, long duration, File output, Writer writer) {
            this.producer = producer;
            this.duration = duration;
            this.output = output;
            mWriter = writer;
        }

        /** Delivers an event through the producer's private getListener(), on the producer's thread. */
        public void fire(Producer.State state, long time) {
            if (!mWorker.isShutdown())
                mWorker.execute(() -> deliver(state, time));
        }

        private void deliver(Producer.State state, long time) {
            Producer.Listener l = ReflectionHelpers.callInstanceMethod(producer, "getListener");
            if (l != null)
                l.onEvent(state, time);
        }

        synchronized boolean start() {
            if (mStarted || mWorker.isShutdown())
                return false;
            mStarted = true;
            Producer.OutputConfig c = ReflectionHelpers.getField(producer, "mConfig");
            if (c == null)
                c = new Producer.OutputConfig();
            long start = Math.max(0, Math.min(c.rangeStart, duration));
            long end = c.rangeDuration > 0 ? Math.min(duration, start + c.rangeDuration) : duration;
            fire(Producer.State.kDO_START, start);
            mWorker.execute(() -> run(start, end));
            return true;
        }

        private void run(long start, long end) {
            for (long t = start; t < end; t += STEP) {
                if (mCancelled)
                    return;
                deliver(Producer.State.kWRITING, t);
            }
            if (mCancelled)
                return;
            try {
                mWriter.write(output, start, end);
            } catch (Exception e) {
                output.delete();
                deliver(Producer.State.kDO_STOP, end);
                return;
            }
            if (!mCancelled)
                deliver(Producer.State.kEND, end);
        }

        void cancel() {
            if (!mCancelled && mStarted) {
                mCancelled = true;
                fire(Producer.State.kDO_CANCEL, 0);
            }
        }

        void release() {
            mCancelled = true;
            mWorker.shutdown();
        }
    }

    /** Opens real as a producer of output: registers its state and sets its handle. */
    public static State open(Producer real, long duration, File output, Writer writer) {
        State state = new State(real, duration, output, writer);
        Handles.attach(real, state);
        return state;
    }

    /** The state behind producer, or null. */
    public static State stateOf(Producer producer) {
        return Handles.stateOf(producer, State.class);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Object state = Handles.release(handle);
        if (state instanceof State)
            ((State) state).release();
    }

    @Implementation
    protected boolean nativeStart(long handle) {
        State s = Handles.get(handle, State.class);
        return s != null && s.start();
    }

    @Implementation
    protected void nativeCancel(long handle) {
        State s = Handles.get(handle, State.class);
        if (s != null)
            s.cancel();
    }

    @Implementation
    protected long nativeGetDuration(long handle) {
        State s = Handles.get(handle, State.class);
        return s == null ? 0 : s.duration;
    }
}
