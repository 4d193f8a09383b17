/*
 * Stand-in for the game's native engine bridge, which can't be had here. Each method only logs
 * its call and arguments under the tag "engine", so a run shows what reached the engine.
 */
package com.cocos2dx.lib;

import android.graphics.SurfaceTexture;
import android.util.Log;

public final class l {
	private static final String TAG = "engine";

	/** Asks the engine for sound; the real engine answers through AudioPlayer.writeSamples. */
	public static void b() {
		Log.i(TAG, "b()");
	}

	/** Has the engine draw a frame. */
	public static void p() {
		Log.i(TAG, "p()");
	}

	/** Tells the engine that a new frame is available. */
	public static void n() {
		Log.i(TAG, "n()");
	}

	/** Hands the engine its GL texture and SurfaceTexture. */
	public static void e(Object o, int texture, SurfaceTexture surfaceTexture) {
		Log.i(TAG, "e(" + o + ", " + texture + ", " + surfaceTexture + ")");
	}

	/** One key event from the game handler's message 2. */
	public static void k(int x, int y, int keyCode, int count, int pressed) {
		Log.i(TAG, "k(" + x + ", " + y + ", " + keyCode + ", " + count + ", " + pressed + ")");
	}
}
