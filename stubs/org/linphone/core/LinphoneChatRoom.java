// A stand-in for the Linphone engine's LinphoneChatRoom, in memory, no SIP on the wire.
// Its history keeps the messages sent from this side.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneChatRoom {

	private final LinphoneCore core;
	private final String peer;
	private final List<LinphoneChatMessage> history = new ArrayList<LinphoneChatMessage>();

	LinphoneChatRoom(LinphoneCore core, String peer) {
		this.core = core;
		this.peer = peer;
	}

	public void sendMessage(String text) {
		// This history holds only sent messages; the engine's also keeps received ones.
		history.add(new LinphoneChatMessage(text));
	}

	public LinphoneChatMessage[] getHistory() {
		return history.toArray(new LinphoneChatMessage[0]);
	}

	public void deleteHistory() {
		history.clear();
	}

	public void destroy() {
		core.rooms.remove(peer);
	}
}
