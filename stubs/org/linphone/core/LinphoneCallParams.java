// A stand-in for the Linphone engine's LinphoneCallParams, in memory, no SIP on the wire.
package org.linphone.core;

public class LinphoneCallParams {

	// No media flows in the stand-in, so the parameters change nothing.

	public void setVideoEnabled(boolean enabled) {
	}

	public void enableLowBandwidth(boolean enable) {
	}
}
