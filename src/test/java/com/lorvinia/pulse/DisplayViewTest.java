package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayViewTest {

    @Test
    public void fitsContentInsideTheViewKeepingItsAspect() {
        DisplayView view = new DisplayView(RuntimeEnvironment.getApplication());
        assertNull(view.getInteractionRect(1920, 1080));
        view.layout(0, 0, 1080, 1920);

        // Wider than the view: full width, centred vertically (607.5 high, edges truncated).
        assertEquals(new Rect(0, 656, 1080, 1263), view.getInteractionRect(1920, 1080));
        // Narrower than the view: full height, centred horizontally.
        assertEquals(new Rect(270, 0, 810, 1920), view.getInteractionRect(540, 1920));
    }
}
