/*
 * Holds a native filter context pointer as a long, set only by the constructor.
 */
package com.lorvinia.pulse.filter;

public class FilterContext
{
	private long nativeHandle;

	public FilterContext(long ptr) {
		// A zero pointer is rejected, so every context wraps a non-zero native handle.
		if (ptr == 0)
			throw new IllegalArgumentException("empty native FilterContext");
		nativeHandle = ptr;
	}
}
