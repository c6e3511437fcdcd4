/*
 * A GL view whose renderer ignores surface creation and size changes. On each frame that
 * GLSurfaceView draws on its render thread, it only calls render on MainActivity's static engine,
 * which must be set before the first frame.
 */
package com.dalnenex.aquamotoracing2redux;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view. Its renderer hands each frame to the engine.
 */
public class MainView extends GLSurfaceView {

	public MainView(Context context) {
		super(context);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			public void onDrawFrame(GL10 gl) {
				MainActivity.engine.render();
			}
		});
	}
}
