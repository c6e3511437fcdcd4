// Stand-in for the licensing library, which no registry here serves. It stands in for the licence
// server too, and that server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the licence. The answer comes later on the main thread, after startup has gone on.
 */
public class LicenseChecker {
	private Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String publicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				// Always refuses without asking anything; the library's checker asks the licensing
				// service, which may allow.
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/**
	 * Drops an answer still pending.
	 */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
