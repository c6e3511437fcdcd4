/*
 * Loads the native library named engine once, when the class is initialized, and otherwise only
 * declares native entry points. The activity, MainView and SensorsListener call these with
 * lifecycle steps, frames, and touch, key and sensor input.
 */
package com.dalnenex.aquamotoracing2redux;

/**
 * Java side of the native game engine. All game logic lives in the native library.
 */
public class Engine {
	static {
		System.loadLibrary("engine");
	}

	/**
	 * Gives the body of the game thread, which runs Main.
	 */
	public MainThread initialize() {
		return new MainThread(this);
	}

	public native void Main();
	public native void start();
	public native void restart();
	public native void resume();
	public native void pause();
	public native void stop();
	public native void render();
	public native void addTouchInput(int action, int id, float x, float y, float pressure);
	public native void addKeyInput(int action, int key, int repeat);
	public native void addSensorInput(int type, float x, float y, float z);
	/**
	 * Static, so the screen size can be sent without an Engine instance.
	 */
	public static native void setScreen(int width, int height, float xdpi, float ydpi);
}
