/*
 * Draws a caller's 2D texture over the whole default framebuffer. create links a plain sampler2D
 * program and copies OutputSurface's QUAD. drawImage binds framebuffer 0, sets the viewport and
 * draws through OutputSurface.drawQuad. create must succeed, with the context current, before
 * drawImage.
 */
package com.lorvinia.pulse.utils.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_2D into the current draw surface, without swapping. create builds the program
 * in the context current on the calling thread, with OutputSurface's orientation, so that decode,
 * texture and encode stay upright.
 */
public class SurfaceRender {

	private static final String TAG = "AVF.SurfaceRender";

	/**
	 * No transform uniform: coordinates pass straight through, unlike OutputSurface's uSTMatrix
	 * path.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = aTextureCoord;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	private int mProgram = 0;
	private int maPosition;
	private int maTextureCoord;
	private FloatBuffer mQuad;

	public boolean create() {
		mProgram = GLUtil.buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		if (mProgram == 0) {
			Log.e(TAG, "cannot build the 2D program");
			return false;
		}
		maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		mQuad = ByteBuffer.allocateDirect(OutputSurface.QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(OutputSurface.QUAD).position(0);
		return true;
	}

	public void drawImage(int tex, int width, int height) {
		// Binding 0 undoes any framebuffer left bound, such as by OutputSurface.drawImageTo, so
		// the draw reaches the window surface.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
		OutputSurface.drawQuad(mQuad, maPosition, maTextureCoord);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	public void release() {
		if (mProgram != 0)
			GLES20.glDeleteProgram(mProgram);
		// Reset so a second release deletes nothing; mQuad is a Java buffer and needs no GL
		// delete.
		mProgram = 0;
	}
}
