// A stand-in for the Linphone engine's LinphoneCoreException, in memory, no SIP on the wire.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

	public LinphoneCoreException(String message) {
		super(message);
	}
}
