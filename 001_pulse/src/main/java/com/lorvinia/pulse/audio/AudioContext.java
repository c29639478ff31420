/*
 * Holds a native audio context pointer as a long, set only by the constructor.
 */
package com.lorvinia.pulse.audio;

public class AudioContext
{
	private long nativeHandle;

	public AudioContext(long ptr) {
		// A zero pointer is rejected, so every context wraps a non-zero native handle.
		if (ptr == 0)
			throw new IllegalArgumentException("empty native AudioContext");
		nativeHandle = ptr;
	}
}
