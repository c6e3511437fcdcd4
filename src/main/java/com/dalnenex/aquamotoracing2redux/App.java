/*
 * Stores the running Application in a static field as onCreate runs, so code with no Context of
 * its own, like SensorsListener's constructor, can reach it through context(); before that,
 * context() gives null. It also holds one activity reference that callers set and clear.
 */
package com.dalnenex.aquamotoracing2redux;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application. Gives static access to itself and holds the activity that is resumed.
 */
public class App extends Application {
	private static App instance;
	private Activity activity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context context() {
		return instance;
	}

	public Activity activity() {
		return activity;
	}

	public void activity(Activity act) {
		activity = act;
	}

	/**
	 * Clears the held activity only if it is the given one, so a pausing activity does not
	 * clear one that has already resumed.
	 */
	public void cleanClearActivity(Activity act) {
		if (activity == act) activity = null;
	}
}
