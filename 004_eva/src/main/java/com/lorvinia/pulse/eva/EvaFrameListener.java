/*
 * Callback that receives each float time EvaDirector's nativeCallOnFrameRendered gets.
 */
package com.lorvinia.pulse.eva;

public interface EvaFrameListener {
        public void onFrameRendered(float time);
}
