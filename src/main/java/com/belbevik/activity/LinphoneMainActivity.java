/*
 * Connects the app's MainActivity call screens to the Linphone SIP stack. UI actions such as
 * accepting, rejecting or ending calls and sending file links are forwarded to LinphoneManager.
 * Linphone callbacks for call state, chat messages and registration become UI work posted through
 * mHandler. The current incoming and outgoing calls are stored on LinphoneManager: they are set
 * when a call reaches IncomingReceived or OutgoingInit and cleared when it ends, and most methods
 * compare against those two references. This activity is attached as a listener in onPostResume
 * and detached in onPause, and a static instance set in onCreate gives other code access to it.
 */
package com.belbevik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

import com.belbevik.R;
import com.belbevik.dto.Person;

import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.CallAddress;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.OnlineStatus;
import org.linphone.mediastream.Log;

public final class LinphoneMainActivity extends MainActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, LinphoneSimpleListener.LinphoneOnMessageReceivedListener,LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener{

	public static final String INCOMING_CALL = "INCOMING_CALL";
	/**
	 * Timeout in milliseconds: 10 * 1000 is 10 seconds of forced screen-on per incoming call
	 * broadcast.
	 */
	private static final long INCOMING_CALL_WAKE_TIME = 10 * 1000;

	/**
	 * Assigned in onCreate; until then instance() throws and isInstanciated() returns false.
	 */
	private static LinphoneMainActivity instance;
	
	/**
	 * Whether audio currently goes to the speaker; flipped by toggleSpeaker and reset to false in
	 * the generic call-ended branch.
	 */
	private boolean speakerEnabled;

	/**
	 * True from onPostResume until onPause; the private initiateIncomingCall polls it to decide
	 * whether to show a call now or retry later.
	 */
	private boolean isVisible;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity, not just while it is visible.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The INCOMING_CALL broadcast wakes the device and turns the screen on for a while, so
			// the incoming call can be seen; the window's keep-screen-on flag holds it from then on.
			if(intent.getAction().equals(INCOMING_CALL)){
		        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		        // The timed acquire releases the lock on its own after the timeout, so no release
		        // call is needed.
		        wakeLock.acquire(INCOMING_CALL_WAKE_TIME); 
			}
		}
	};
	
	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws instead of returning null, so callers that are unsure should check isInstanciated()
	 * first.
	 */
	public static final LinphoneMainActivity instance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException(LinphoneMainActivity.class.getSimpleName()
				+ " not instantiated yet");
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(INCOMING_CALL);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (!LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}

		// Removing before adding keeps this activity from being attached twice when it is already
		// a listener.
		LinphoneManager.removeListener(this);
		LinphoneManager.addListener(this);
		refreshStatus(OnlineStatus.Online);
		// isInCall is true if either tracked call reference exists, even before the call has
		// connected.
		isInCall = (LinphoneManager.getInstance().getIncomingCall() != null) || (LinphoneManager.getInstance().getOutgoingCall() != null);
		
		// Writes the fragment manager's state to standard output.
		getSupportFragmentManager().dump("", null, new PrintWriter(System.out, true), null);
		
		isVisible = true;
		
		// Resetting the service's static flag before handling it means a pending incoming call is
		// presented at most once.
		if (LinphoneService.INCOMING_CALL) {
			LinphoneService.INCOMING_CALL = false;
			LinphoneCall call = LinphoneManager.getInstance().getIncomingCall();
			if(call!=null){
				initiateIncomingCall(call.getRemoteAddress().getUserName(), call.getRemoteAddress().getDisplayName());
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		// After this, call, message and registration callbacks stop reaching this activity until
		// it resumes again.
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void logoutButtonClicked() {
		// The order is: end any calls, publish Offline presence, unregister from the SIP server,
		// then run the inherited logout.
		terminateCall();
		refreshStatus(OnlineStatus.Offline);
		LinphoneManager.getInstance().unregister();
		super.logoutButtonClicked();
	}


	private void refreshStatus(OnlineStatus status) {
		if (!LinphoneManager.isInstanciated()) {
			return;
		}
		// Presence is published only when the manager exists, so calling this early in start-up
		// does nothing.
		LinphoneManager.getLcIfManagerNotDestroyedOrNull().setPresenceInfo(0, "", status);
	}

	@Override
	public void initiateOutgoingCall(String username, String displayName) {
		// A new call is placed only when the core has no calls, so a request made during a call is
		// silently ignored.
		if(LinphoneManager.getLc().getCallsNb()==0){
			LinphoneManager.getInstance().newOutgoingCall(new CallAddress(username, displayName));
		}
	}

	@Override
	public void initiateIncomingCall(String username, String displayName) {
		super.initiateIncomingCall(username, displayName);
	}
	
	@Override
	public void acceptIncomingCall(Person caller) {
		super.acceptIncomingCall(caller);
		// The inherited UI step runs first; if the incoming call has already gone, no accept is
		// attempted.
		if (LinphoneManager.getInstance().getIncomingCall() == null) {
			return;
		}
		LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();
		// Calls are always accepted as audio only, and low-bandwidth mode is added when the
		// connection is not high bandwidth.
		params.setVideoEnabled(false);
		boolean lowBandwidth = !LinphoneUtils.isHightBandwidthConnection(this);

		if (lowBandwidth) {
			params.enableLowBandwidth(true);
			Log.d("Low bandwidth enabled in call params");
		}

		if (!LinphoneManager.getInstance().acceptCallWithParams(LinphoneManager.getInstance().getIncomingCall(), params)) {
			showMessage(R.string.couldnt_accept_call);
		}
	}
	
	@Override
	public void rejectIncomingCall() {
		super.rejectIncomingCall();
		if (LinphoneManager.getInstance().getIncomingCall() != null) {
			LinphoneManager.getLc().terminateCall(LinphoneManager.getInstance().getIncomingCall());
		}
	}

	@Override
	public void sendFileLink(String receiverName, String url, boolean isImage) {
		if(LinphoneManager.isInstanciated()){
			// The message body is a type prefix followed by the URL; for example, isImage true
			// with url "x" sends "img:x".
			LinphoneManager.getInstance().newMessage(new CallAddress(receiverName, null), (isImage?"img:":"pdf:")+url);
		}
	}
	
	@Override
	public void terminateCall() {
		if (LinphoneManager.getInstance().getIncomingCall() != null) {
			// The chat room with the remote party is emptied and destroyed before the call is
			// terminated, and the stored reference is then cleared.
			LinphoneChatRoom chatRoom = LinphoneManager.getLc().getOrCreateChatRoom(LinphoneManager.getInstance().getIncomingCall().getRemoteAddress().asString());
			chatRoom.deleteHistory();
			chatRoom.destroy();
			LinphoneManager.getLc().terminateCall(LinphoneManager.getInstance().getIncomingCall());
			LinphoneManager.getInstance().setIncomingCall(null);
		}
		if (LinphoneManager.getInstance().getOutgoingCall() != null) {
			LinphoneChatRoom chatRoom = LinphoneManager.getLc().getOrCreateChatRoom(LinphoneManager.getInstance().getOutgoingCall().getRemoteAddress().asString());
			chatRoom.deleteHistory();
			chatRoom.destroy();
			LinphoneManager.getLc().terminateCall(LinphoneManager.getInstance().getOutgoingCall());
			LinphoneManager.getInstance().setOutgoingCall(null);
		}
	}

	@Override
	public boolean toggleSpeaker() {
		// Flips the state, routes audio to match, and returns the new state for the caller's UI.
		speakerEnabled = !speakerEnabled;

		if(speakerEnabled)
			LinphoneManager.getInstance().routeAudioToSpeaker();
		else
			LinphoneManager.getInstance().routeAudioToReceiver();

		return speakerEnabled;
	}
	
	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
		// Only writes a line to standard output, chosen by whether a default proxy config exists.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null && lc.getDefaultProxyConfig() != null){
			System.out.println("statusFragment.registrationStateChanged(lc.getDefaultProxyConfig().getState());");
		}else{
			System.out.println("statusFragment.registrationStateChanged(RegistrationState.RegistrationNone);");
		}
	}
	
	@Override
	public void onMessageReceived(final LinphoneAddress from, final LinphoneChatMessage message, int newMessageCount) {
		// Chat messages are passed on only while a call is tracked and are posted so that
		// messageReceived runs on mHandler's thread.
		if(LinphoneManager.getInstance().getIncomingCall()!=null || LinphoneManager.getInstance().getOutgoingCall()!=null){
			mHandler.post(new Runnable() {  
				public void run() {  
					messageReceived(from.getUserName(), message.getText());
				}  
			});
		}
	}
	
	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.IncomingReceived) {
			LinphoneManager.getInstance().setIncomingCall(call);
			// Attempt 0 starts the wait for the activity to become visible.
			initiateIncomingCall(call, state, message, 0);
		}else if (state == LinphoneCall.State.OutgoingInit) {
			LinphoneManager.getInstance().setOutgoingCall(call);
		}else if (state == LinphoneCall.State.Connected) {
			// Identity comparison with the stored references decides whether the incoming or the
			// outgoing connected callback runs.
			if(LinphoneManager.getInstance().getIncomingCall() == call){
				mHandler.post(new Runnable() {  
					public void run() {  
						incomingCallConnected();
					}  
				});
			}
			if(LinphoneManager.getInstance().getOutgoingCall() == call){
				mHandler.post(new Runnable() {  
					public void run() {  
						outgoingCallConnected();
					}  
				});
			}
		}else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state ==  LinphoneCall.State.CallReleased) {
			// Recognised end messages each show their own dialog; only the final branch clears the
			// stored call references, posts callEnded and resets the speaker.
			if(message!=null && message.equals("Call declined.")){
				showDialogMessage(R.string.error_call_declined);
			}else if(message!=null && message.equals("User not found.")){
				showDialogMessage(R.string.error_user_not_online);
			}else if(message!=null && message.equals("Incompatible media parameters.")){
				showDialogMessage(R.string.error_incompatible_media);
			}else if(message!=null && (message.equals("User is busy.") || message.equals("User does not want to be disturbed."))){
				showDialogMessage(R.string.error_user_is_busy);
			}else{
				if(LinphoneManager.getInstance().getIncomingCall() == call){
					showDialogMessage(R.string.call_ended);
					LinphoneManager.getInstance().setIncomingCall(null);
				}
				if(LinphoneManager.getInstance().getOutgoingCall() == call){
					showDialogMessage(R.string.call_ended);
					LinphoneManager.getInstance().setOutgoingCall(null);
				}
				
				mHandler.post(new Runnable() {  
					public void run() {  
						callEnded();
					}  
				});
				// The next call starts with the speaker off, matching speakerEnabled.
				speakerEnabled = false;
			}
		}
	}


	public void displayCustomToast(String s, int time) {
		showMessage(s);
	}


	// Waits up to three seconds for the activity to become visible before showing the incoming call
	private void initiateIncomingCall(final LinphoneCall call, final LinphoneCall.State state, final String message, final int attempt){
		// Trace while the activity stays hidden: attempts 0, 1 and 2 each schedule a retry 1000 ms
		// later, and attempt 3 shows the call regardless, about 3 seconds after the first try.
		if(isVisible  || attempt==3){
			mHandler.post(new Runnable() {  
				public void run() {  
					initiateIncomingCall(call.getRemoteAddress().getUserName(), call.getRemoteAddress().getDisplayName());
				}  
			});
		} else{
			// Each retry gets its own Timer, which the task cancels when it runs, so the timer's
			// thread ends after that single run.
			final Timer timer = new Timer();
			TimerTask lTask = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					initiateIncomingCall(call, state, message, attempt+1);
				}

			};
			if(attempt<3){
				timer.schedule(lTask, 1000);
			}
		}
	}
	
}
