// Stand-in for the licensing library, which no registry here serves.
package com.google.android.vending.licensing;

/**
 * Decides on licence answers; its reasons reach dontAllow.
 */
public interface Policy {
	/** The licence server could not be reached. */
	int RETRY = 1;
	/** The licence server refused. */
	int NOT_LICENSED = 2;
}
