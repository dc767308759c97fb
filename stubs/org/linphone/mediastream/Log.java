// A stand-in for the Linphone engine's org.linphone.mediastream.Log, in memory, no SIP on the wire.
package org.linphone.mediastream;

public final class Log {

	private Log() {}

	public static void d(Object... objects) {
		StringBuilder line = new StringBuilder();
		for (Object o : objects) {
			line.append(o);
		}
		android.util.Log.d("Linphone", line.toString());
	}
}
