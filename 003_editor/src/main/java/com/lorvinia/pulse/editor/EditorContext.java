package com.lorvinia.pulse.editor;

/**
 * Holds a native editor context pointer, refusing a zero pointer at construction.
 */
public class EditorContext
{
	private long nativeHandle;

	public EditorContext(long ptr) {
		if (ptr == 0)
			throw new IllegalArgumentException("empty native EditorContext");
		nativeHandle = ptr;
	}
}
