/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity. The engine (GL surface, renderer, native
 * game loop) is not rebuilt here: the activity is a plain Activity, and the "GL thread" is the main
 * looper, which runs the posted Runnables in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
	private final Handler glThread = new Handler(Looper.getMainLooper());

	public void runOnGLThread(final Runnable runnable) {
		glThread.post(runnable);
	}
}
