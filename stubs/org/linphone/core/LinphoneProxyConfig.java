// A stand-in for the Linphone engine's LinphoneProxyConfig (the registered SIP account), in memory, no SIP on the wire.
package org.linphone.core;

public class LinphoneProxyConfig {

	private final String userName;
	private final String domain;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getIdentity() {
		return "sip:" + userName + "@" + domain;
	}

	public String getDomain() {
		return domain;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
