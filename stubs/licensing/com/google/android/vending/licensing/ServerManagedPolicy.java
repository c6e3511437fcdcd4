// Stand-in for the licensing library, which no registry here serves.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy that MainActivity hands to the checker. The stand-in server decides alone.
 */
public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
