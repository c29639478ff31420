// Stand-in for the native engine (not the real renderer or decoders): Player's natives. A player
// is a clock over its duration that fires Player.State events, in order, from its own thread.
package com.lorvinia.engine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.Player;

@Implements(Player.class)
public class ShadowPlayer {

    /** What a player handle holds: the Player, its duration (ms) and play position. */
    public static class State {
        public final Player player;
        public final long duration;
        /** Called on the player's thread with each frame's time while it plays. */
        public volatile LongConsumer onFrame;
        private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "player-stand-in");
            t.setDaemon(true);
            return t;
        });
        private long mPos;
        private boolean mPlaying;
        private int mGeneration;

        public State(Player player, long duration) {
            this.player = player;
            this.duration = duration;
        }

        /** Delivers an event through the player's private getListener(), on the player's thread. */
        public void fire(Player.State state, long time) {
            post(() -> {
                Player.Listener l = ReflectionHelpers.callInstanceMethod(player, "getListener");
                if (l != null)
                    l.onEvent(state, time);
            });
        }

        private void post(Runnable r) {
            if (!mWorker.isShutdown())
                mWorker.execute(r);
        }

        private Player.OutputConfig config() {
            Player.OutputConfig c = ReflectionHelpers.getField(player, "mConfig");
            return c != null ? c : new Player.OutputConfig();
        }

        private long rangeStart() {
            return Math.max(0, Math.min(config().rangeStart, duration));
        }

        private long rangeEnd() {
            long d = config().rangeDuration;
            return d > 0 ? Math.min(duration, rangeStart() + d) : duration;
        }

        synchronized boolean play() {
            if (!mPlaying) {
                mPlaying = true;
                int generation = ++mGeneration;
                fire(Player.State.kDO_PLAY, mPos);
                post(() -> tick(generation));
            }
            return true;
        }

        synchronized boolean pause() {
            mPlaying = false;
            mGeneration++;
            fire(Player.State.kDO_PAUSE, mPos);
            return true;
        }

        synchronized boolean moveTo(long ts, Player.State event) {
            if (ts < 0 || ts > duration)
                return false;
            mPos = ts;
            fire(event, ts);
            return true;
        }

        private void tick(int generation) {
            long pos;
            synchronized (this) {
                if (generation != mGeneration || !mPlaying)
                    return;
                mPos = Math.max(mPos, rangeStart());
                if (mPos >= rangeEnd()) {
                    long end = rangeEnd();
                    mPlaying = false;
                    mPos = rangeStart();
                    fire(Player.State.kVIDEO_EOS, end);
                    fire(Player.State.kAUDIO_EOS, end);
                    fire(Player.State.kEOS, end);
                    return;
                }
                pos = mPos;
                mPos += frameStep();
            }
            Player.Listener l = ReflectionHelpers.callInstanceMethod(player, "getListener");
            if (l != null)
                l.onEvent(Player.State.kPLAYING, pos);
            LongConsumer frame = onFrame;
            if (frame != null)
                frame.accept(pos);
            mWorker.schedule(() -> tick(generation), frameStep(), TimeUnit.MILLISECONDS);
        }

        private long frameStep() {
            int fps = config().framerate;
            return 1000L / (fps > 0 ? fps : 20);
        }

        void release() {
            synchronized (this) {
                mPlaying = false;
                mGeneration++;
            }
            mWorker.shutdown();
        }
    }

    /** Opens real as a player of duration ms: registers its state, sets its handle, fires kREADY. */
    public static State open(Player real, long duration) {
        State state = new State(real, duration);
        Handles.attach(real, state);
        state.fire(Player.State.kREADY, 0);
        return state;
    }

    /** The state behind player, or null. */
    public static State stateOf(Player player) {
        return Handles.stateOf(player, State.class);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Object state = Handles.release(handle);
        if (state instanceof State)
            ((State) state).release();
    }

    @Implementation
    protected boolean nativePlay(long handle) {
        State s = Handles.get(handle, State.class);
        return s != null && s.play();
    }

    @Implementation
    protected boolean nativePause(long handle) {
        State s = Handles.get(handle, State.class);
        return s != null && s.pause();
    }

    @Implementation
    protected boolean nativeSeekTo(long handle, long ts) {
        State s = Handles.get(handle, State.class);
        return s != null && s.moveTo(ts, Player.State.kDO_SEEK);
    }

    @Implementation
    protected boolean nativePreviewFrame(long handle, long ts) {
        State s = Handles.get(handle, State.class);
        return s != null && s.moveTo(ts, Player.State.kDO_PREVIEW);
    }

    @Implementation
    protected long nativeGetDuration(long handle) {
        State s = Handles.get(handle, State.class);
        return s == null ? 0 : s.duration;
    }
}
