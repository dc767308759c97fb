// A stand-in for the Linphone engine's LinphoneCall, in memory, no SIP on the wire.
package org.linphone.core;

public class LinphoneCall {

	public enum State {
		IncomingReceived, OutgoingInit, Connected, Error, CallEnd, CallReleased
	}

	private final LinphoneAddress remoteAddress;
	State state;

	public LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public State getState() {
		return state;
	}
}
