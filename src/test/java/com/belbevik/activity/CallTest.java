/*
 * Robolectric tests for the calling flow: signing in to the SIP account, placing a call to a
 * friend, taking or refusing an incoming call, the other side ending it, in-call controls, signing
 * out, and chat messages that matter only during a call. Every test except the first builds a
 * signed-in main activity through signIn, which must run before callBob, answerDialog or anything
 * else that reads main. Call state is driven through the LinphoneManager singleton with
 * changeCallState and incomingCallFrom. Results are read back from the core returned by lc(), the
 * fragment in the container, the dialogs shown and the chat history with the friend. The service
 * and manager are static singletons, so a test can find state that an earlier test left behind.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.app;
import static com.belbevik.TestSupport.newPerson;
import static com.belbevik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.belbevik.R;
import com.belbevik.TestSupport;
import com.belbevik.activity.fragment.CallInProgressFragment;
import com.belbevik.activity.fragment.ContactsListFragment;
import com.belbevik.activity.fragment.HomeFragment;
import com.belbevik.activity.fragment.PlaceCallFragment;
import com.belbevik.dto.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.OnlineStatus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Image link handed to the place-call screen and expected back as one chat message prefixed
	 * with img: once the call connects; the message test reuses it behind a pdf: prefix.
	 */
	private static final String IMG = "http://127.0.0.1:8765/files/a.png";

	/**
	 * me is the account the tests sign in as; bob is the friend they call and who calls them.
	 */
	private final Person me = newPerson("Ann");
	private final Person bob = newPerson("Bob");
	/**
	 * Set by signIn and null until then, so every helper that reads it needs signIn first.
	 */
	private LinphoneMainActivity main;

	private static LinphoneManager lm() {
		return LinphoneManager.getInstance();
	}

	private static LinphoneCore lc() {
		return LinphoneManager.getLc();
	}

	/**
	 * Messages in the chat room with the friend's SIP name; the tests count them to see whether
	 * the image link went out.
	 */
	private LinphoneChatMessage[] sent() {
		return lc().getOrCreateChatRoom(bob.getSipName()).getHistory();
	}

	/**
	 * Passes for subclasses of screen too, since it uses isInstance; the simple class name labels
	 * the wait.
	 */
	private void waitForScreen(Class<? extends Fragment> screen) {
		waitFor(screen.getSimpleName(), () -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
	}

	/** Whether a dialog with this message has been shown. */
	private static boolean shown(String message) {
		// Looks through every dialog shown so far, not just the latest and not only those still
		// showing, so a message counts even after another dialog has covered it.
		return ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
	}

	private void signIn() {
		// The two people become friends before the main activity is built, so the contacts list
		// already holds the friend when a test opens it.
		TestSupport.befriend(me, bob);
		main = TestSupport.signedInMain(me).get();
	}

	private void callBob() {
		// Opens the call screen for the friend directly, with every optional argument null,
		// skipping the contacts and place-call screens that the second test walks through.
		main.openCallInProgressScreen(bob, null, null, null, null);
		waitForScreen(CallInProgressFragment.class);
	}

	@Test
	public void signInRegistersTheAccountAndOpensTheMainScreen() {
		if (LinphoneService.isReady()) {
			LinphoneService.instance().onDestroy();	// the service an earlier test left
		}
		// Signs in with no Facebook user; the start intent below marks this as a plain sign-in by
		// setting afterRegistration to false.
		app().login(me, null, null, false);
		Intent start = new Intent(app(), LinphoneServiceActivity.class).putExtra("afterRegistration", false);
		LinphoneServiceActivity activity = Robolectric.buildActivity(LinphoneServiceActivity.class, start).setup().get();
		// The shadow only records the service start, so the test creates LinphoneService itself on
		// the next line.
		assertEquals(LinphoneService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(LinphoneService.class).create();
		// The hand-over to the main screen comes later, so the test waits for a started activity
		// before reading it.
		waitFor("main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LinphoneMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Registration is already OK when the main screen is started, and the identity is a sip:
		// URI built from the user's SIP name and the local server host.
		assertEquals(LinphoneCore.RegistrationState.RegistrationOk, lc().getDefaultProxyConfig().getState());
		assertEquals("sip:" + me.getSipName() + "@127.0.0.1", lc().getDefaultProxyConfig().getIdentity());

		// a start that carries no extras hands over as well
		LinphoneServiceActivity plain = Robolectric.buildActivity(LinphoneServiceActivity.class).setup().get();
		waitFor("main screen again", () -> shadowOf(plain).peekNextStartedActivity() != null);
	}

	@Test
	public void callingAFriendShowsTheCallScreenWhichLearnsWhenTheCalleeAnswers() {
		signIn();
		main.makePlaceCallButtonClicked(null);
		waitForScreen(ContactsListFragment.class);
		((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		waitForScreen(PlaceCallFragment.class);
		((PlaceCallFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).updateImage(IMG, null);
		main.findViewById(R.id.placeCallButton).performClick();
		waitForScreen(CallInProgressFragment.class);

		LinphoneCall call = lm().getOutgoingCall();
		assertEquals(State.OutgoingInit, call.getState());
		assertEquals(bob.getSipName(), call.getRemoteAddress().getUserName());
		main.initiateOutgoingCall(bob.getSipName(), "again");	// one call at a time
		assertEquals(1, lc().getCallsNb());
		// Nothing goes out while the call is only initiated.
		assertEquals(0, sent().length);

		// Simulates the callee answering; only after this is the image link sent, as a single
		// message.
		lm().changeCallState(call, State.Connected, null);
		waitFor("image link sent", () -> sent().length == 1);
		assertEquals("img:" + IMG, sent()[0].getText());
	}

	@Test
	public void anIncomingCallFromAFriendCanBeRejectedOrAnswered() {
		signIn();
		// Names the activity the service starts on an incoming call, so the test can check the
		// started intent.
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(LinphoneMainActivity.class);

		// An incoming call sets the service's flag, starts the main activity from the application
		// context with FLAG_ACTIVITY_NEW_TASK, and broadcasts INCOMING_CALL.
		LinphoneCall first = lm().incomingCallFrom(bob.getSipName(), bob.getDisplayName());
		assertTrue(LinphoneService.INCOMING_CALL);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(LinphoneMainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "INCOMING_CALL".equals(i.getAction())));
		// The negative button rejects the call: it is released, the manager no longer holds it,
		// and the home screen returns.
		answerDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForScreen(HomeFragment.class);
		assertEquals(State.CallReleased, first.getState());
		assertNull(lm().getIncomingCall());

		LinphoneCall second = lm().incomingCallFrom(bob.getSipName(), bob.getDisplayName());
		// The positive button answers the second call, which connects and leaves exactly one call
		// in the core.
		answerDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(CallInProgressFragment.class);
		assertEquals(State.Connected, second.getState());
		assertEquals(1, lc().getCallsNb());

		// the call woke the screen, for a while only
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wake.isHeld());
		// Advances the main looper's clock by eleven seconds without any real waiting; by then the
		// wake lock has been let go.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(wake.isHeld());
	}

	/**
	 * Waits until the latest dialog is a showing AlertDialog whose title is the incoming-call text
	 * with the friend's display name, then returns it so a test can press its buttons.
	 */
	private AlertDialog answerDialog() {
		String title = main.getString(R.string.incomingCall, bob.getDisplayName());
		waitFor("answer dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theOtherSideEndingOrRefusingShowsWhyAndReturnsHome() {
		signIn();
		// Each row pairs the reason passed to changeCallState with the text the app must show, and
		// a null reason is a plain end; for example, "User is busy." must bring up the
		// error_user_is_busy string.
		String[][] cases = { { null, main.getString(R.string.call_ended) },
				{ "Call declined.", main.getString(R.string.error_call_declined) },
				{ "User not found.", main.getString(R.string.error_user_not_online) },
				{ "User is busy.", main.getString(R.string.error_user_is_busy) } };
		for (String[] c : cases) {
			// A fresh call starts on each pass, so the loop also checks that a new call can be
			// placed once the previous one is cleared.
			callBob();
			lm().changeCallState(lm().getOutgoingCall(), State.CallEnd, c[0]);
			waitForScreen(HomeFragment.class);
			// The expected text doubles as the assertion message, so a failure names its case.
			assertTrue(c[1], shown(c[1]));
			assertNull(lm().getOutgoingCall());
			assertEquals(0, lc().getCallsNb());
		}
	}

	@Test
	public void speakerAndHangUpWorkDuringACall() {
		signIn();
		callBob();
		lm().changeCallState(lm().getOutgoingCall(), State.Connected, null);
		// callBob gave no image, so connecting sent nothing; the file link sent here is also
		// absent from the history read after the hang-up.
		main.sendFileLink(bob.getSipName(), IMG, true);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Each click toggles speakerphone on the system AudioManager, and it is checked after both
		// presses.
		main.findViewById(R.id.speakerButton).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		main.findViewById(R.id.speakerButton).performClick();
		assertFalse(audio.isSpeakerphoneOn());

		LinphoneCall call = lm().getOutgoingCall();
		// Hanging up locally releases the call, returns home and shows the same call-ended message
		// as an end from the other side.
		main.findViewById(R.id.hangUpButton).performClick();
		waitForScreen(HomeFragment.class);
		assertEquals(State.CallReleased, call.getState());
		assertEquals(0, lc().getCallsNb());
		assertEquals(0, sent().length);
		assertTrue(shown(main.getString(R.string.call_ended)));
	}

	@Test
	public void signingOutEndsTheCallGoesOfflineAndUnregisters() throws Exception {
		signIn();
		callBob();
		// Runs the account set-up again with the user's SIP name, secret and local host, so
		// presence is Online before signing out and the later Offline is a change made by the
		// sign-out.
		lm().initAccount(me.getSipName(), me.getSipName(), me.getSipSecret(), "127.0.0.1");
		assertEquals(OnlineStatus.Online, lc().getPresenceInfo());
		LinphoneCall call = lm().getOutgoingCall();
		// The checks below run straight after the click with no wait: the call is released,
		// presence goes Offline, the registration is cleared and LoginActivity is started.
		main.logoutButtonClicked();
		assertEquals(State.CallReleased, call.getState());
		assertEquals(0, lc().getCallsNb());
		assertEquals(OnlineStatus.Offline, lc().getPresenceInfo());
		assertEquals(LinphoneCore.RegistrationState.RegistrationCleared, lc().getDefaultProxyConfig().getState());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messagesReachTheAppOnlyDuringACall() {
		signIn();
		String asksToSave = main.getString(R.string.incomingFilePdf, bob.getDisplayName());
		// A pdf: file message from the friend while no call is active must not raise the save
		// question.
		lm().messageFrom(bob.getSipName(), "pdf:" + IMG);
		// The condition is always true; the assertion below then checks that no question appeared.
		waitFor("the looper", () -> true);
		assertFalse(shown(asksToSave));

		callBob();
		// The same message during a call does ask whether to save the file.
		lm().messageFrom(bob.getSipName(), "pdf:" + IMG);
		waitFor("save question", () -> shown(asksToSave));
	}
}
