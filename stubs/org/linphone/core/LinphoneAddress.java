// A stand-in for the Linphone engine's LinphoneAddress, in memory, no SIP on the wire.
package org.linphone.core;

public class LinphoneAddress {

	private final String userName;
	private final String displayName;
	private final String domain;

	public LinphoneAddress(String userName, String displayName, String domain) {
		this.userName = userName;
		this.displayName = displayName;
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String asString() {
		return "sip:" + userName + "@" + domain;
	}
}
