/*
 * Keeps one View in a static field. Initialize must run first, because SetContentView and Close
 * both use that field, which is null until then.
 */
package com.dalnenex.aquamotoracing2redux;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keeps the view that the soft keyboard types into.
 */
public class Keyboard {
	private static View view;

	public static void Initialize(View v) {
		view = v;
		// Focusable even in touch mode, so the view can hold focus for key events and the soft
		// keyboard.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
	}

	public static void SetContentView(Activity activity) {
		activity.setContentView(view);
	}

	/**
	 * Hides the soft keyboard from the view's window.
	 */
	public static void Close() {
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
