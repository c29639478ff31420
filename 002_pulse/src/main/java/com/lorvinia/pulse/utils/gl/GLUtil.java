/*
 * Static GL helpers. checkEglError drains the EGL error queue and turns any error into an
 * exception. buildProgram compiles a vertex shader and a fragment shader through loadShader and
 * links them into a program. Both shader helpers need a current context, and they report a compile
 * or link failure by logging it and returning 0.
 */
package com.lorvinia.pulse.utils.gl;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

public class GLUtil {

	private static final String TAG = "AVF.GLUtil";

	/**
	 * eglGetError returns and clears one error per call, so the loop logs each pending code until
	 * EGL_SUCCESS. It then throws once if any error was seen.
	 */
	public static void checkEglError(String msg) {
		boolean hadError = false;
		int error;
		while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			Log.e(TAG, msg + ": EGL error: 0x" + Integer.toHexString(error));
			hadError = true;
		}
		if (hadError) {
			throw new RuntimeException("EGL error encountered (see log)");
		}
	}

	/**
	 * Returns the linked program id, or 0 if either shader fails to compile or linking fails. On a
	 * fragment compile failure the vertex shader is deleted first so it does not leak.
	 */
	public static int buildProgram(String vertexSource, String fragmentSource) {
		int program = 0;
		int vertexShader = 0;
		int pixelShader = 0;
		int[] linkStatus = new int[1];

		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (0 == vertexShader)
			return 0;

		pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (0 == pixelShader) {
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}

		program = GLES20.glCreateProgram();
		GLUtil.checkEglError("glCreateProgram");
		if (program == 0) {
			Log.e(TAG, "Could not create program");
		}
		GLES20.glAttachShader(program, vertexShader);
		GLUtil.checkEglError("glAttachShader");
		GLES20.glAttachShader(program, pixelShader);
		GLUtil.checkEglError("glAttachShader");
		GLES20.glLinkProgram(program);
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: ");
			Log.e(TAG, GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		// Attached shaders are only flagged here and go with their program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(pixelShader);
		return program;

	}

	/**
	 * Creates, sources and compiles one shader of the given type and returns its id. If
	 * compilation fails, it logs the info log, deletes the shader and returns 0.
	 */
	private static int loadShader(int iShaderType, String strSource) {
		int iShader = 0;
		int[] compiled = new int[1];
		iShader = GLES20.glCreateShader(iShaderType);
		GLUtil.checkEglError("glCreateShader type=" + iShaderType);
		GLES20.glShaderSource(iShader, strSource);
		GLES20.glCompileShader(iShader);
		GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e(TAG, "Could not compile shader " + iShaderType + ":");
			Log.e(TAG, " " + GLES20.glGetShaderInfoLog(iShader));
			GLES20.glDeleteShader(iShader);
			iShader = 0;
		}

		return iShader;
	}

}
