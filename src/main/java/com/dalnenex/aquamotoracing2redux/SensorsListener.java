/*
 * Collects the default sensor for each type asked for and registers this one listener for all of
 * them at game rate. Each reading then becomes an engine call until the listener is unregistered.
 * The constructor reads the sensor manager from App.context(), so App.onCreate must have run
 * before one is built.
 */
package com.dalnenex.aquamotoracing2redux;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes readings of the added sensors to the engine while registered.
 */
public class SensorsListener implements SensorEventListener {
	private SensorManager manager;
	private List<Sensor> sensors = new ArrayList<Sensor>();

	public SensorsListener() {
		manager = (SensorManager)App.context().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Adds the device's default sensor of the type.
	 */
	public void addSensor(int type) {
		sensors.add(manager.getDefaultSensor(type));
	}

	public void registerSensors() {
		for (Sensor sensor : sensors)
			manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregisterSensors() {
		// Unregisters every sensor in one call but keeps the list, so registerSensors can register
		// the same sensors again.
		manager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		// Only the first three values go on, together with the sensor type: an accelerometer
		// reading {1, 2, 3} becomes addSensorInput(1, 1.0, 2.0, 3.0).
		MainActivity.engine.addSensorInput(event.sensor.getType(), event.values[0], event.values[1], event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
