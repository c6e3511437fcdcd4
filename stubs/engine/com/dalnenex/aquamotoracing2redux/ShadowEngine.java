// Stands in for the native engine under Robolectric: each native logs its name and arguments
// under the tag "Engine", and does nothing else.
package com.dalnenex.aquamotoracing2redux;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {
	private static void log(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args) line.append(' ').append(arg);
		Log.i("Engine", line.toString());
	}

	@Implementation
	protected void Main() {
		log("Main");
	}

	@Implementation
	protected void start() {
		log("start");
	}

	@Implementation
	protected void restart() {
		log("restart");
	}

	@Implementation
	protected void resume() {
		log("resume");
	}

	@Implementation
	protected void pause() {
		log("pause");
	}

	@Implementation
	protected void stop() {
		log("stop");
	}

	@Implementation
	protected void render() {
		log("render");
	}

	@Implementation
	protected void addTouchInput(int action, int id, float x, float y, float pressure) {
		log("addTouchInput", action, id, x, y, pressure);
	}

	@Implementation
	protected void addKeyInput(int action, int key, int repeat) {
		log("addKeyInput", action, key, repeat);
	}

	@Implementation
	protected void addSensorInput(int type, float x, float y, float z) {
		log("addSensorInput", type, x, y, z);
	}

	@Implementation
	protected static void setScreen(int width, int height, float xdpi, float ydpi) {
		log("setScreen", width, height, xdpi, ydpi);
	}
}
