// A stand-in for the Linphone engine's LinphoneCore, in memory, no SIP on the wire.
// It keeps the calls, the chat rooms, the registered account and the presence.
package org.linphone.core;

import org.linphone.LinphoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinphoneCore {

	public enum RegistrationState {
		RegistrationNone, RegistrationOk, RegistrationCleared
	}

	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	final Map<String, LinphoneChatRoom> rooms = new HashMap<String, LinphoneChatRoom>();
	private LinphoneProxyConfig proxyConfig;
	private OnlineStatus presence = OnlineStatus.Offline;

	public int getCallsNb() {
		return calls.size();
	}

	/** Records a call's new state: a call counts from its first state until it is released. */
	public void setCallState(LinphoneCall call, LinphoneCall.State state) {
		call.state = state;
		if (state == LinphoneCall.State.CallReleased) {
			calls.remove(call);
		} else if (!calls.contains(call)) {
			calls.add(call);
		}
	}

	public void terminateCall(LinphoneCall call) {
		if (calls.contains(call)) {
			// Ending is synchronous here: listeners hear CallEnd, then CallReleased, before this
			// returns, where the engine reports them later.
			LinphoneManager.getInstance().changeCallState(call, LinphoneCall.State.CallEnd, "Call terminated");
		}
	}

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams();
	}

	/** address: a user name or a "sip:user@domain" address; one room per user name. */
	public LinphoneChatRoom getOrCreateChatRoom(String address) {
		String peer = address.startsWith("sip:") ? address.substring(4) : address;
		if (peer.indexOf('@') >= 0) {
			peer = peer.substring(0, peer.indexOf('@'));
		}
		LinphoneChatRoom room = rooms.get(peer);
		if (room == null) {
			room = new LinphoneChatRoom(this, peer);
			rooms.put(peer, room);
		}
		return room;
	}

	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
		// minutesAway and alternativeContact are ignored here; the real engine publishes them with
		// the status.
		presence = status;
	}

	public OnlineStatus getPresenceInfo() {
		return presence;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return proxyConfig;
	}

	/** Registers the account: no server to ask, so it is accepted. */
	public void register(String userName, String domain) {
		proxyConfig = new LinphoneProxyConfig(userName, domain);
		proxyConfig.state = RegistrationState.RegistrationOk;
	}

	public void unregister() {
		if (proxyConfig != null) {
			proxyConfig.state = RegistrationState.RegistrationCleared;
		}
	}
}
