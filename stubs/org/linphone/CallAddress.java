// A stand-in for the Linphone engine's CallAddress (whom to call), in memory, no SIP on the wire.
package org.linphone;

public class CallAddress {

	private final String userName;
	private final String displayName;

	public CallAddress(String userName, String displayName) {
		this.userName = userName;
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
