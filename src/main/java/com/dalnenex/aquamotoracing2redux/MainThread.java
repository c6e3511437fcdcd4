/*
 * Runnable that runs the given Engine's Main loop on whatever thread executes it.
 */
package com.dalnenex.aquamotoracing2redux;

public class MainThread implements Runnable {
	private Engine engine;

	MainThread(Engine e) {
		engine = e;
	}

	public void run() {
		engine.Main();
	}
}
