// A stand-in for the Linphone engine's OnlineStatus, in memory, no SIP on the wire.
package org.linphone.core;

public enum OnlineStatus {
	/**
	 * Only two values here; Linphone's OnlineStatus also has Busy, Away and others.
	 */
	Offline, Online
}
