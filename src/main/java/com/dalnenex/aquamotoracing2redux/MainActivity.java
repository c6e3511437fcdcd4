/*
 * Hosts the game on Android: it starts a Google Play license check, builds one Engine and a
 * background thread running its main loop, and forwards lifecycle, touch and key events to that
 * engine. Static fields hold the engine, thread, sensor listener and vibrator so they outlive a
 * re-created activity, and onCreate creates each one only while it is still null. Static helpers
 * such as exit, restart and keepScreenOn reach the live activity through self(), which reads the
 * activity that onResume registers with App. The screen size is reported once in onCreate, always
 * in landscape order.
 */
package com.dalnenex.aquamotoracing2redux;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private SharedPreferences shared_prefs;
	/**
	 * Replaced on every onCreate; onResume and onPause forward to the current instance.
	 */
	private static MainView view;
	private App app;
	/**
	 * Shared by every activity instance in the process, and public so other code can reach the
	 * running engine.
	 */
	public static Engine engine = null; 
	/**
	 * Non-null once the engine loop has been started, which keeps a re-created activity from
	 * starting a second loop.
	 */
	private static Thread main_thread = null;
	private static SensorsListener sensors_listener = null;
	private static Vibrator vibrator = null;
	private static final boolean DEBUG = false;
	private static final boolean KILL_ON_EXIT = false;
	/**
	 * True between onResume and onPause; onStop and onDestroy read it to decide whether to stop
	 * the engine and release the activity.
	 */
	private static boolean started = false;
	private LicenseCheckerCallback mLicenseCheckerCallback;	
	private LicenseChecker mChecker;
	private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * Receives the license result. A denial or a library error shows a dialog whose OK button ends
	 * the process, while an allowed result changes nothing.
	 */
	private class MainLicenseCheckerCallback implements LicenseCheckerCallback {
		
		public void allow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		}
		
		public void dontAllow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// RETRY means the server could not give an answer, so the message points at the
			// connection rather than at the product.
			if(reason==Policy.RETRY)
			{
				notifyAndQuit("Info",
							"Unable to verify Your product, please check Your Internet.");
			}else
			{
				notifyAndQuit("Warning",
						"Product not verified");
			}
			
		}
		
		public void applicationError(int errorCode) {
			notifyAndQuit("Error","Error has occured: " + errorCode);
		}
	}	
	
	/**
	 * Uses the activity from self() as the dialog's context; the process is killed only after the
	 * user taps OK.
	 */
	private static void notifyAndQuit(String title, String message)
	{
		AlertDialog dialog = new AlertDialog.Builder(self()).create();

		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				kill();
			}
		});
		dialog.show();
	}

	/**
	 * False on stock emulator images, whose model or product is sdk or whose device is generic;
	 * onCreate then skips the accelerometer.
	 */
	public static boolean isDevice() {
		return	!"sdk".equals(Build.MODEL) &&
				!"sdk".equals(Build.PRODUCT) &&
				!"generic".equals(Build.DEVICE);
	}

	public static void kill() {
		android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns the activity App last stored from onResume; onPause asks App to clear it, which is
     * why the static helpers below check for null.
     */
    private static MainActivity self() {
    	App app = (App)App.context().getApplicationContext();
    	return (MainActivity)app.activity();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App)getApplicationContext();
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		String deviceId = Settings.Secure.getString(App.context().getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MainLicenseCheckerCallback();
		mChecker = new LicenseChecker(
			this, new ServerManagedPolicy(this,
			new AESObfuscator(SALT, getPackageName(), deviceId)),
			BASE64_PUBLIC_KEY);
		mChecker.checkAccess(mLicenseCheckerCallback);

		loadPreferences();
		
		// Window features have to be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		if (engine == null)
			engine = new Engine();

		if (main_thread == null) {
			// initialize() hands back the runnable whose run() enters Engine.Main, so the game
			// loop runs off the UI thread.
			MainThread main_runner = engine.initialize();
			main_thread = new Thread(main_runner);
			main_thread.start();
		}

		view = new MainView(this);

        Keyboard.Initialize(view);
        Keyboard.SetContentView(this);

		if (isDevice() && sensors_listener == null) {
			sensors_listener = new SensorsListener();
			sensors_listener.addSensor(Sensor.TYPE_ACCELEROMETER);
		}

		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int width;
		int height;
		float xdpi;
		float ydpi;

		// Always report the screen in landscape orientation
		if (metrics.widthPixels > metrics.heightPixels) {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
			xdpi = metrics.xdpi;
			ydpi = metrics.ydpi;
		} else {
			// For example a portrait 1080x1920 screen is reported as 1920x1080, with xdpi and ydpi
			// swapped to match the axes.
			width = metrics.heightPixels;
			height = metrics.widthPixels;
			xdpi = metrics.ydpi;
			ydpi = metrics.xdpi;
		}
		Engine.setScreen(width,height,xdpi,ydpi);

	}

    @Override
	protected void onStart() {
		super.onStart();
    	engine.start();
	}

    @Override
	protected void onRestart() {
    	super.onRestart();
    	engine.restart();
	}

    @Override
    protected void onResume() {
    	started = true;
		super.onResume();
		// While resumed, the hardware volume keys adjust music audio; onPause restores the default
		// stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Registers this activity so the static helpers can reach it through self().
		app.activity(this);
		view.onResume();
		engine.resume();
		if (sensors_listener != null) registerSensors();
	}

    @Override
    protected void onPause() {
    	started = false;
    	// Stops any running vibration so it does not go on while the game is in the background.
    	if (vibrator != null) vibrator.cancel();

		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		Keyboard.Close();
		engine.pause();
		if (sensors_listener != null) unregisterSensors();
		view.onPause();
		app.cleanClearActivity(this);
		super.onPause();
    	savePreferences();
	}

    @Override
	protected void onStop() {
		// started is cleared in onPause, so the engine is stopped here only once the activity has
		// paused; a stop while still marked resumed skips engine.stop.
		if (started) {
			super.onStop();
		} else {
	    	engine.stop();
			super.onStop();
		}
	}

    @Override
	protected void onDestroy() {
		// The activity is unregistered from App and the license checker is released only when the
		// activity is not marked resumed.
		if (started) {
			super.onDestroy();
		} else {
			app.cleanClearActivity(this);
			super.onDestroy();
			mChecker.onDestroy();
		}
	}

	public static void exit() {
		kill();
		MainActivity act = self();
		if (act != null) act.smoothExit();
	}

	private void smoothExit() {
		runOnUiThread(new Runnable() {
			public void run() {
		    	finish();
			}
		});
	}

	public static void restart() {
		MainActivity act = self();
		if (act != null) act.quickRestart();
    }

	/**
	 * Blocks the calling thread for about a second in total. The alarm fires 1500 ms after it is
	 * set, roughly 1000 ms after System.exit, and relaunches this activity in a new process;
	 * FLAG_CANCEL_CURRENT replaces any earlier pending relaunch with the same request code.
	 */
	public void quickRestart () {
    	try { Thread.sleep(500); } catch(InterruptedException ie){}		
		
    	// Schedule a relaunch of the activity, then terminate the process
    	Intent starting_activity = new Intent(App.context(), MainActivity.class);
    	int pending_id = 123456;
    	PendingIntent pending_intent = PendingIntent.getActivity(App.context(), pending_id, starting_activity, PendingIntent.FLAG_CANCEL_CURRENT);
    	AlarmManager mgr = (AlarmManager)App.context().getSystemService(Context.ALARM_SERVICE);
    	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pending_intent);
    	
    	try { Thread.sleep(500); } catch(InterruptedException ie){}		
    	
    	System.exit(0);
    }

	public static void keepScreenOn() {
		MainActivity act = self();
		if (act != null) act.setKeepScreenOn();
    }

	public static void keepScreenOff() {
		MainActivity act = self();
		if (act != null) act.setKeepScreenOff();
	}

	/**
	 * Window flags must be changed on the UI thread, so this posts the change and can be called
	 * from any thread.
	 */
	private void setKeepScreenOn() {
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	private void setKeepScreenOff() {
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Every touch goes to the engine and none reaches the view hierarchy, since super is never
	 * called.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return catchTouchEvent(ev);
	}

    /**
     * Keys likewise bypass the default dispatch; only the returned flag tells the window whether
     * to handle the key itself.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
    	return catchKeyEvent(ev);
	}

    private boolean catchTouchEvent(MotionEvent ev) {
    	int action = ev.getActionMasked();
    	// The action index applies only to down and up. Move and cancel events report every pointer
    	// in the loop below.
    	int index = ev.getActionIndex();
    	switch(action) {
    		// The pointer that changed sits at getActionIndex; its id, not its index, identifies
    		// it from one event to the next.
    		case MotionEvent.ACTION_DOWN:
    		case MotionEvent.ACTION_POINTER_DOWN:
    			// touch down
    			engine.addTouchInput(
    				268435457,
    				ev.getPointerId(index),
    				ev.getX(index),
    				ev.getY(index),
    				ev.getPressure(index)
    			);
    			break;
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_POINTER_UP:
    			// touch up
    			engine.addTouchInput(
    				268435458,
    				ev.getPointerId(index),
                    ev.getX(index),
                    ev.getY(index),
                    ev.getPressure(index)
                );
    			break;
    		// Cancel reaches the engine as a release of every active pointer.
    		case MotionEvent.ACTION_CANCEL:
    		case MotionEvent.ACTION_MOVE:
    			// touch move, reported for every active pointer
				for (index = 0; index < ev.getPointerCount(); ++index) {
					engine.addTouchInput(
						action == MotionEvent.ACTION_CANCEL ? 268435458 : 268435460,
						ev.getPointerId(index),
						ev.getX(index),
						ev.getY(index),
	                    ev.getPressure(index)
	                );
				}
    	}
    	// Always reports the event as handled, including actions the switch does not list.
    	return true;
    }

    private boolean catchKeyEvent(KeyEvent ev) {
    	boolean consumed = true;
		// Keys that woke the device are left unconsumed and never sent to the engine.
		if((ev.getFlags() & KeyEvent.FLAG_WOKE_HERE) != 0) {
			consumed = false;
		} else {
			// Falls back to the key-down code when the action is none of the three below.
			int action = 1073741825;
			switch (ev.getAction()) {
				case KeyEvent.ACTION_DOWN:	action = 1073741825;	break; // key down
				case KeyEvent.ACTION_UP:	action = 1073741826;		break; // key up
				case KeyEvent.ACTION_MULTIPLE:	action = 1073741828;		break; // key input
			}
			switch(ev.getKeyCode()) {
				// Special keys are sent as fixed codes 0 to 9 instead of as characters.
				case KeyEvent.KEYCODE_HOME:
					engine.addKeyInput(action, 0, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_BACK:
					engine.addKeyInput(action, 1, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_MENU:
					engine.addKeyInput(action, 2, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					engine.addKeyInput(action, 3, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					engine.addKeyInput(action, 4, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					engine.addKeyInput(action, 5, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					engine.addKeyInput(action, 6, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					engine.addKeyInput(action, 7, ev.getRepeatCount());
					// Left unconsumed so the key also gets the window's default handling, such as
					// changing the volume.
					consumed = false;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					engine.addKeyInput(action, 8, ev.getRepeatCount());
					consumed = false;
					break;
				case KeyEvent.KEYCODE_POWER:
					engine.addKeyInput(action, 9, ev.getRepeatCount());
					break;
				case KeyEvent.KEYCODE_CALL:
				case KeyEvent.KEYCODE_ENDCALL:
				case KeyEvent.KEYCODE_CLEAR:
				case KeyEvent.KEYCODE_ALT_LEFT:
				case KeyEvent.KEYCODE_ALT_RIGHT:
				case KeyEvent.KEYCODE_SHIFT_LEFT:
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
				case KeyEvent.KEYCODE_TAB:
				case KeyEvent.KEYCODE_SYM:
				case KeyEvent.KEYCODE_EXPLORER:
				case KeyEvent.KEYCODE_ENVELOPE:
					// Call, modifier and similar keys are neither sent to the engine nor consumed.
					consumed = false;
					break;
				default:
				{
					// Other keys are sent as characters. ACTION_MULTIPLE may carry a whole string;
					// otherwise the key's character under the current meta state is used.
					List<Integer> character_codes = new ArrayList<Integer>();

					if(ev.getAction() == KeyEvent.ACTION_MULTIPLE && ev.getCharacters() != null)
					{
						String characters = ev.getCharacters();
						characters.charAt(0);

						for(int i = 0 ; i < characters.length() ; i++)
							character_codes.add((int)characters.charAt(i));
					}
					else
					{
						character_codes.add(ev.getUnicodeChar(ev.getMetaState() ));
					}

					for(int i = 0 ; i < character_codes.size() ; i++)
					{
						int character = character_codes.get(i);

						// A character equal to the first char of ONE_UNPROCESSED_CHARACTER is
						// swallowed: nothing is sent for it or for any later character of the same
						// event.
						if	(
								character == EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER.charAt(0) )
						{
							consumed = true;
							break;
						}
						else
						{
							// Enter and delete become '\n' and '\b' for key events, repeated ones
							// included. Strings from ACTION_MULTIPLE pass through unchanged.
							if(ev.getAction() != KeyEvent.ACTION_MULTIPLE || ev.getCharacters() == null)
							switch(ev.getKeyCode() )
							{
								case KeyEvent.KEYCODE_ENTER:
									character = '\n';
									break;

								case KeyEvent.KEYCODE_DEL:
									character = '\b';
									break;
							}

							// For example, Enter pressed once sends the key-down code, '\n' and a
							// repeat count of 0.
							engine.addKeyInput(action, character, ev.getRepeatCount() );
						}
					}
					break;
				}
			}
		}
    	return consumed;
    }

	private void registerSensors() {
		sensors_listener.registerSensors();
	}

	private void unregisterSensors() {
		sensors_listener.unregisterSensors();
	}


	/**
	 * Adds one to the stored counter on every pause, and commit writes it synchronously on the
	 * calling thread. It needs loadPreferences to have run first, which onCreate does.
	 */
	private void savePreferences()
	{
	    SharedPreferences.Editor ed = shared_prefs.edit();
	    ed.putInt("counter", shared_prefs.getInt("counter", 0) + 1);
	    ed.commit();
	}
	private void loadPreferences()
	{
	    // The file is private and belongs to this activity only.
	    shared_prefs = getPreferences(Context.MODE_PRIVATE);
	}

}
