// A stand-in for the Linphone engine's LinphoneService (the Android service that runs the engine), in memory,
// no SIP on the wire.
package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.LinphoneCall;

public class LinphoneService extends Service implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	/** Set by an incoming call; the activity that shows the call clears it. */
	public static boolean INCOMING_CALL;

	private static volatile LinphoneService instance;

	private Class<? extends Activity> incomingReceivedActivity;

	public static boolean isReady() {
		return instance != null;
	}

	public static LinphoneService instance() {
		if (instance == null) {
			throw new RuntimeException("LinphoneService not instantiated yet");
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only the engine and call listening start here; the real service also shows its
		// notification and runs in the foreground.
		LinphoneManager.createAndStart(this);
		LinphoneManager.addListener(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
		incomingReceivedActivity = activity;
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.IncomingReceived) {
			INCOMING_CALL = true;
			sendBroadcast(new Intent("INCOMING_CALL"));
			if (incomingReceivedActivity != null) {
				startActivity(new Intent().setClass(this, incomingReceivedActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
}
