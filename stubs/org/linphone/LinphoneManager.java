// A stand-in for the Linphone engine's LinphoneManager, in memory, no SIP on the wire.
// The remote party (a test, the example) plays its side through incomingCallFrom, changeCallState and messageFrom;
// listeners are told synchronously on the calling thread.
package org.linphone;

import android.content.Context;
import android.media.AudioManager;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LinphoneManager {

	private static volatile LinphoneManager instance;
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();

	private final Context context;
	private final LinphoneCore lc = new LinphoneCore();
	private LinphoneCall incomingCall;
	private LinphoneCall outgoingCall;

	private LinphoneManager(Context context) {
		this.context = context;
	}

	/** A new engine, with no listeners yet. */
	static void createAndStart(Context context) {
		listeners.clear();
		instance = new LinphoneManager(context);
	}

	static void destroy() {
		instance = null;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Linphone Manager should be created before accessed");
		}
		return instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().lc;
	}

	public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		LinphoneManager manager = instance;
		return manager == null ? null : manager.lc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	public void setContactParams(String displayName) {
		// Contact parameters travel in SIP requests, which the stand-in does not send.
	}

	public void initAccount(String username, String authUsername, String password, String domain) throws LinphoneCoreException {
		if (username == null || domain == null) {
			throw new LinphoneCoreException("Bad identity sip:" + username + "@" + domain);
		}
		// Registration succeeds at once, and listeners hear RegistrationOk before this returns;
		// the real engine sends a REGISTER and reports the server's answer later, after progress
		// states.
		lc.register(username, domain);
		registrationChanged();
	}

	public void unregister() {
		if (lc.getDefaultProxyConfig() != null) {
			lc.unregister();
			registrationChanged();
		}
	}

	private void registrationChanged() {
		for (LinphoneSimpleListener l : listeners) {
			if (l instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) l).onRegistrationStateChanged(lc.getDefaultProxyConfig().getState());
			}
		}
	}

	private LinphoneAddress address(String username, String displayName) {
		return new LinphoneAddress(username, displayName, lc.getDefaultProxyConfig() == null ? null : lc.getDefaultProxyConfig().getDomain());
	}

	public void newOutgoingCall(CallAddress to) {
		changeCallState(new LinphoneCall(address(to.getUserName(), to.getDisplayName())), LinphoneCall.State.OutgoingInit, null);
	}

	/** Answers a ringing incoming call; false for a call in any other state. */
	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		if (call.getState() != LinphoneCall.State.IncomingReceived) {
			return false;
		}
		// Answering goes straight to Connected here; the real engine then moves the call on to
		// StreamsRunning once media is set up.
		changeCallState(call, LinphoneCall.State.Connected, null);
		return true;
	}

	public void newMessage(CallAddress to, String text) {
		lc.getOrCreateChatRoom(to.getUserName()).sendMessage(text);
	}

	public void routeAudioToSpeaker() {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
	}

	public void routeAudioToReceiver() {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
	}

	public LinphoneCall getIncomingCall() {
		return incomingCall;
	}

	public void setIncomingCall(LinphoneCall call) {
		incomingCall = call;
	}

	public LinphoneCall getOutgoingCall() {
		return outgoingCall;
	}

	public void setOutgoingCall(LinphoneCall call) {
		outgoingCall = call;
	}

	/** The remote party calls this side; the call rings (IncomingReceived). */
	public LinphoneCall incomingCallFrom(String sipName, String displayName) {
		LinphoneCall call = new LinphoneCall(address(sipName, displayName));
		changeCallState(call, LinphoneCall.State.IncomingReceived, null);
		return call;
	}

	/**
	 * Every call state change, this side's and the remote party's (Connected when the callee answers; CallEnd
	 * with its reason when it hangs up or refuses), goes through here. An ended call is then released, as an
	 * engine reports.
	 */
	public void changeCallState(LinphoneCall call, LinphoneCall.State state, String message) {
		lc.setCallState(call, state);
		for (LinphoneSimpleListener l : listeners) {
			if (l instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) l).onCallStateChanged(call, state, message);
			}
		}
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			changeCallState(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}

	/** The remote party sends a text message to this side. */
	public void messageFrom(String sipName, String text) {
		LinphoneAddress from = address(sipName, null);
		LinphoneChatMessage message = new LinphoneChatMessage(text);
		for (LinphoneSimpleListener l : listeners) {
			if (l instanceof LinphoneSimpleListener.LinphoneOnMessageReceivedListener) {
				((LinphoneSimpleListener.LinphoneOnMessageReceivedListener) l).onMessageReceived(from, message, 1);
			}
		}
	}
}
