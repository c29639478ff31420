/*
 * Covers a DisplayView attached to a VideoPlayer, read through ShadowDisplayView's recorded state.
 * It also covers the view's aspect-fit interaction rectangle and what release clears.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorvinia.engine.Handles;
import com.lorvinia.engine.ShadowDisplayView;

@RunWith(RobolectricTestRunner.class)
public class DisplayViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheAttachedPlayersFramesAtItsOwnPace() throws Exception {
        Engine engine = Engine.getInstance();
        assertTrue(engine.init(new Engine.Config()));
        VideoPlayer player = new VideoPlayer();
        TestMedia.Events events = new TestMedia.Events();
        player.setListener(events);
        assertTrue(player.open(TestMedia.withTracks(tmp.newFile("in.mp4"), TestMedia.video(64, 48, 300), new byte[4])));

        DisplayView view = new DisplayView(RuntimeEnvironment.getApplication());
        view.init(engine.getMainGLContext());
        assertTrue(view.attachPlayer(player));
        ShadowDisplayView.State shown = ShadowDisplayView.stateOf(view);
        long start = System.nanoTime();
        // Supplying the texture at 320x240 is what gives the recorded width of 320.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertTrue(player.play());
        events.await(Player.State.kEOS);
        // Polls at most 500 times 10 ms, 5 s in all, for all 250 frames to be shown after end of
        // stream.
        for (int i = 0; i < 500 && shown.shown != 250; i++)
            Thread.sleep(10);
        view.release();
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;

        assertEquals(250, shown.shown);
        assertEquals(320, shown.width);
        // After release the view no longer counts as prepared.
        assertFalse(shown.prepared);
        // Passes are paced near 16 ms: after 800 ms, at most 800 / 16 + 1 = 51 passes are allowed.
        assertTrue(shown.passes + " passes in " + elapsedMs + " ms", shown.passes <= elapsedMs / 16 + 1);
        player.close();
        engine.release();
    }

    @Test
    public void fitsContentInsideTheViewKeepingItsAspect() {
        DisplayView view = new DisplayView(RuntimeEnvironment.getApplication());
        // Before layout the view has no size, so there is no rectangle.
        assertNull(view.getInteractionRect(1920, 1080));
        // In a 1080x1920 view, 1920x1080 content scales by 1080/1920 to 607.5 high, with top (1920
        // - 607.5) / 2 = 656.25. 540x1920 content keeps scale 1 and sits at (1080 - 540) / 2 =
        // 270.
        view.layout(0, 0, 1080, 1920);

        // Wider than the view: full width, centred vertically (607.5 high, edges truncated).
        assertEquals(new Rect(0, 656, 1080, 1263), view.getInteractionRect(1920, 1080));
        // Narrower than the view: full height, centred horizontally.
        assertEquals(new Rect(270, 0, 810, 1920), view.getInteractionRect(540, 1920));
    }

    @Test
    public void releaseStopsListeningAndForgetsTheHandle() {
        DisplayView view = new DisplayView(RuntimeEnvironment.getApplication());
        // init accepts a null context; after release the listener is gone and the handle reads 0.
        view.init(null);
        view.release();
        assertNull(view.getSurfaceTextureListener());
        assertEquals(0L, Handles.of(view));
    }
}
