/*
 * Robolectric tests that drive MainActivity through launch, licence answers, lifecycle steps,
 * touch, keys and sensors, and through the static calls the engine makes into the host.
 * ShadowEngine replaces each Engine native with a log line under the tag Engine. engineCalls reads
 * those lines back in order, so most assertions compare exact strings of a call's name and
 * arguments. Tests that need fresh static state null MainActivity's static fields by reflection
 * before launching. Where only later calls matter, ShadowLog.clear drops the calls made by setup.
 */
package com.dalnenex.aquamotoracing2redux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** What the engine stand-in received, in order. */
	private static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		// Lines come back in the order they were logged, each the method name followed by its
		// arguments separated by spaces.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) calls.add(item.msg);
		return calls;
	}

	private static Field field(String name) throws Exception {
		Field f = MainActivity.class.getDeclaredField(name);
		// Reaches the field whatever its access modifier; fields such as engine are static, so
		// tests pass null as the target.
		f.setAccessible(true);
		return f;
	}

	private static void idle() {
		// Runs the tasks waiting on the main looper, such as work that another thread or a handler
		// has posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity launch() {
		// setup takes the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Start

	@Test
	public void startMakesOneGameLoopAndReportsTheScreenInLandscape() throws Exception {
		// Nulling both static fields makes this launch create the engine and the game thread,
		// instead of reusing ones from an earlier test.
		field("engine").set(null, null);
		field("main_thread").set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		// Only xdpi is changed, to 100. The expected setScreen 470 320 160.0 100.0 has the 100 in
		// the ydpi slot, so the activity reports the size and the dpi pair swapped for landscape.
		shadowOf(((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setXdpi(100);

		MainActivity activity = launch();
		// A second launch must not start a second game loop, so Main is counted once below.
		launch();
		((Thread)field("main_thread").get(null)).join();

		assertTrue(activity.getApplication() instanceof App);
		assertTrue(shadowOf(activity).getContentView() instanceof MainView);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		List<String> calls = engineCalls();
		assertEquals(1, calls.stream().filter("Main"::equals).count());
		assertTrue(calls.toString(), calls.contains("setScreen 470 320 160.0 100.0"));
	}

	// Licence check

	@Test
	public void refusedLicenceShowsWarningOverTheGameAndOkKills() {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Warning", shadowOf(dialog).getTitle());
		assertEquals("Product not verified", shadowOf(dialog).getMessage());

		// The neutral button ends the process, but only once the main looper has run.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void retryAndApplicationErrorTellTheirCause() throws Exception {
		MainActivity activity = launch();
		// Takes the activity's own callback so that other answers can be fed to it directly.
		LicenseCheckerCallback callback = (LicenseCheckerCallback)field("mLicenseCheckerCallback").get(activity);

		callback.dontAllow(Policy.RETRY);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(dialog).getTitle());
		assertEquals("Unable to verify Your product, please check Your Internet.", shadowOf(dialog).getMessage());

		// The code is not interpreted, only appended to the message.
		callback.applicationError(3);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals("Error has occured: 3", shadowOf(dialog).getMessage());
	}

	// Pause and resume

	@Test
	public void lifecycleReachesTheEngineAndPauseCleansUp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		App app = (App)activity.getApplication();
		Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Resuming registers the activity with App, and volume keys control music while it is
		// resumed.
		assertSame(activity, app.activity());
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		// A long vibration and a shown soft keyboard give pause something to stop and hide.
		vibrator.vibrate(10000);
		imm.showSoftInput(shadowOf(activity).getContentView(), 0);

		controller.pause();
		assertNull(app.activity());
		assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.getVolumeControlStream());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// Stopping and coming back sends restart before start, and each pass through resume and
		// pause reaches the engine.
		controller.stop().restart().resume().pause();
		List<String> lifecycle = new ArrayList<String>(engineCalls());
		// Keeps only the lifecycle calls in their original order, dropping the Main, setScreen,
		// render and input lines.
		lifecycle.retainAll(Arrays.asList("start", "restart", "resume", "pause", "stop"));
		// setup gives start and resume, then come pause and stop, and the return gives restart,
		// start, resume and a last pause.
		assertEquals(Arrays.asList("start", "resume", "pause", "stop", "restart", "start", "resume", "pause"), lifecycle);
		// The stored counter ends at 2 after this sequence, which has two resumes and two pauses.
		assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("counter", 0));
	}

	@Test
	public void stopIsNotSentWhenAnotherInstanceHasResumed() {
		// The first instance is paused, then a second is launched and resumed, so App now holds
		// the second.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup().pause();
		launch();
		// Drops the second launch's calls, so only what stopping the first one sends is checked.
		ShadowLog.clear();
		first.stop();
		assertFalse(engineCalls().contains("stop"));
	}

	// Touch

	private static MotionEvent touch(int action, float... xy) {
		// Takes x, y pairs: two pairs give two pointers with ids 0 and 1, each at pressure 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// Event and down time are 0, there is no meta or button state, precision is 1 on both
		// axes, and device, edge flags, source and flags are 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineForTheirPointerAndAreConsumed() {
		MainActivity activity = launch();
		ShadowLog.clear();
		// A pointer-down for the pointer at index 1, with the index packed above the action bits
		// by ACTION_POINTER_INDEX_SHIFT.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		assertTrue(activity.dispatchTouchEvent(touch(secondDown, 10, 20, 30, 40)));
		assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41)));
		assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22)));
		assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23, 33, 43)));
		// Down and the second pointer's down share one code and send only the pointer that went
		// down. A move sends every pointer with its own code. An up and a cancel share a third
		// code, and the cancel sends both pointers. Every event is consumed.
		assertEquals(Arrays.asList(
				"addTouchInput 268435457 0 10.0 20.0 1.0",
				"addTouchInput 268435457 1 30.0 40.0 1.0",
				"addTouchInput 268435460 0 11.0 21.0 1.0",
				"addTouchInput 268435460 1 31.0 41.0 1.0",
				"addTouchInput 268435458 0 12.0 22.0 1.0",
				"addTouchInput 268435458 0 13.0 23.0 1.0",
				"addTouchInput 268435458 1 33.0 43.0 1.0"), engineCalls());
	}

	// Keys

	@Test
	public void keysReachTheEngineAsKeysOrCharactersButSystemAndWakingKeysDoNot() {
		MainActivity activity = launch();
		ShadowLog.clear();

		// Back is consumed on down and on up, with different action codes and the same key 1.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// Volume up, shift and a key whose event carries FLAG_WOKE_HERE are all left unconsumed;
		// the log below has one call between back and A, with key 7.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 0, KeyEvent.FLAG_WOKE_HERE)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		// A characters event for "a/b"; the expected log holds a single line for it, with 97.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "a/b", 0, 0)));
		// A repeated delete arrives as one call with key 8 and the repeat count 3.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DEL, 3)));
		assertEquals(Arrays.asList(
				"addKeyInput 1073741825 1 0",
				"addKeyInput 1073741826 1 0",
				"addKeyInput 1073741825 7 0",
				"addKeyInput 1073741825 97 0",
				"addKeyInput 1073741825 10 0",
				"addKeyInput 1073741828 97 0",
				"addKeyInput 1073741828 8 3"), engineCalls());
	}

	// Tilt

	@Test
	public void tiltReachesTheEngineOnlyWhileResumed() throws Exception {
		// A fresh listener must be made after the accelerometer is added below, so that addSensor
		// finds it.
		field("sensors_listener").set(null, null);
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		// Sent while resumed, so it reaches the engine as type 1 with its three values.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
		controller.pause();
		// Sent after pause has unregistered the listener, so no call may follow.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {4, 5, 6}).build());
		List<String> calls = engineCalls();
		assertTrue(calls.toString(), calls.contains("addSensorInput 1 1.0 2.0 3.0"));
		assertFalse(calls.contains("addSensorInput 1 4.0 5.0 6.0"));
	}

	@Test
	public void emulatorGetsNoSensorListener() throws Exception {
		field("sensors_listener").set(null, null);
		// The model sdk marks an emulator, so isDevice is false.
		ShadowBuild.setModel("sdk");
		assertFalse(MainActivity.isDevice());

		// Even after pause and resume the field stays null, so no listener is ever made.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
		assertNull(field("sensors_listener").get(null));
	}

	// The engine's calls into the host

	@Test
	public void keepScreenOnAndOffFromAnotherThread() throws Exception {
		MainActivity activity = launch();
		// Called from a thread that is not the main one; the flag appears only after idle runs the
		// main looper, so the change is made there.
		Thread on = new Thread(MainActivity::keepScreenOn);
		on.start();
		on.join();
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		Thread off = new Thread(MainActivity::keepScreenOff);
		off.start();
		off.join();
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void exitKillsAndFinishes() {
		MainActivity activity = launch();
		// Neither effect shows until idle has run, so exit hands its work to the main looper.
		MainActivity.exit();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void restartSchedulesARelaunchAndExits() {
		MainActivity activity = launch();
		long before = System.currentTimeMillis();
		// This manager allows every permission but throws on exit, so System.exit inside restart
		// ends in an exception rather than ending the test run.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Reaching the next line means restart returned without exiting.
			MainActivity.restart();
			fail("restart did not exit");
		} catch (SecurityException exited) {
		} finally {
			// Removed in finally, so later tests can exit normally.
			System.setSecurityManager(null);
		}
		AlarmManager alarms = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
		// The alarm must fire 1500 ms after some moment between the test's first clock reading and
		// now: with a reading of 10000 ms, it may trigger no earlier than 11500.
		assertTrue(alarm.getTriggerAtMs() >= before + 1500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1500);
		// Its pending intent starts MainActivity again.
		assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
