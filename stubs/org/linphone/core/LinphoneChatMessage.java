// A stand-in for the Linphone engine's LinphoneChatMessage, in memory, no SIP on the wire.
package org.linphone.core;

public class LinphoneChatMessage {

	private final String text;

	public LinphoneChatMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
