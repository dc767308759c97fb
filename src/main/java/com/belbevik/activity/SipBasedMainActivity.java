/*
 * Abstract contract between the call screens and the SIP engine layer, covering call set-up in
 * both directions, connection and end notices, in-call messages, file links, hang-up and the
 * speaker. CallInProgressFragment drives terminateCall, toggleSpeaker and sendFileLink; the other
 * methods are left to subclasses to implement.
 */
package com.belbevik.activity;

import com.belbevik.dto.Person;

/**
 * The main screen's side of a SIP call: MainActivity does the screens, LinphoneMainActivity talks to the engine.
 * Users are named by their SIP names.
 */
public abstract class SipBasedMainActivity extends AbstractFragmentActivity {

	/** Places a call to the user. */
	public abstract void initiateOutgoingCall(String username, String displayName);

	/** The user is calling: offers to answer or reject. */
	public abstract void initiateIncomingCall(String username, String displayName);

	/** Answers the incoming call from the caller (null rejects it). */
	public abstract void acceptIncomingCall(Person caller);

	public abstract void rejectIncomingCall();

	/** The callee answered. */
	public abstract void outgoingCallConnected();

	/** The answered incoming call is up. */
	public abstract void incomingCallConnected();

	public abstract void callEnded();

	/** A text message from the user during a call. */
	public abstract void messageReceived(String username, String message);

	/** Sends the link of an uploaded image (isImage) or PDF to the user. */
	public abstract void sendFileLink(String receiverName, String url, boolean isImage);

	/** Hangs up the current call. */
	public abstract void terminateCall();

	/** Switches the sound between the speaker and the earpiece; answers true when the speaker is now on. */
	public abstract boolean toggleSpeaker();
}
