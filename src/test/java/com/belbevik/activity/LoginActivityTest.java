/*
 * Robolectric tests for LoginActivity: the splash before the login screen, e-mail and password
 * sign-in with its field checks and automatic sign-in on the next start, an unreachable server,
 * account creation leading to the profile, the help screen, and the server version check that
 * blocks calls. The helpers read whatever fragment sits in fragment_container, so a test waits for
 * the expected fragment before reading its views. A successful sign-in or sign-up shows up as
 * LinphoneServiceActivity being started with an afterRegistration extra.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.app;
import static com.belbevik.TestSupport.newPerson;
import static com.belbevik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.TestSupport;
import com.belbevik.activity.fragment.ProfileFragment;
import com.belbevik.dto.Person;
import com.belbevik.manager.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static Fragment screen(AbstractFragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Searches the current fragment's view, so it fails if no fragment is shown or its view is not
	 * created yet.
	 */
	private static <T extends View> T view(AbstractFragmentActivity a, int id) {
		return screen(a).getView().findViewById(id);
	}

	private static LoginActivity startAtLogin() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		waitFor("login screen", () -> screen(a) instanceof LoginActivity.LoginFragment);
		return a;
	}

	/** The activity a started, once it has started one. */
	private static Intent started(AbstractFragmentActivity a) {
		// peek leaves the intent queued and get then takes it, so each call consumes one started
		// activity.
		waitFor("next activity", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void waitForToast(int resId) {
		String text = app().getString(resId);
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(AbstractFragmentActivity a, int id, String text) {
		EditText field = view(a, id);
		field.setText(text);
	}

	@Test
	public void launcherShowsSplashThenLogin() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		// After one idle pass of the main looper the splash is still shown; the login screen
		// replaces it only later.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(a) instanceof LoginActivity.SplashScreenFragment);
		waitFor("login screen", () -> screen(a) instanceof LoginActivity.LoginFragment);
		assertTrue(view(a, R.id.facebookButton).isShown());
	}

	@Test
	public void signInWithEmailAndPasswordThenAgainByItselfOnNextStart() {
		Person ann = newPerson("Ann");
		LoginActivity a = startAtLogin();
		// Each empty required field stops the sign-in and takes focus: first the nickname, then
		// the password.
		a.loginButtonClicked(null);
		assertTrue(view(a, R.id.nicknameField).isFocused());
		// The e-mail is upper-cased and padded with spaces; the successful sign-in with it later
		// shows it is trimmed and matched regardless of case.
		type(a, R.id.nicknameField, " " + ann.getEmail().toUpperCase() + " ");
		a.loginButtonClicked(null);
		assertTrue(view(a, R.id.passwordField).isFocused());
		type(a, R.id.passwordField, "secret2");
		a.loginButtonClicked(null);
		// A wrong password gives AUTH_FAILED and leaves no signed-in person.
		waitForToast(R.string.AUTH_FAILED);
		assertNull(app().getPerson());

		type(a, R.id.passwordField, "secret1");
		a.loginButtonClicked(null);
		Intent next = started(a);
		assertEquals(LinphoneServiceActivity.class.getName(), next.getComponent().getClassName());
		// Signing in to an existing account passes afterRegistration false.
		assertEquals(false, next.getBooleanExtra("afterRegistration", true));
		assertEquals(ann.getSipName(), app().getPerson().getSipName());
		assertTrue(a.isFinishing());

		// the next start signs in with the saved e-mail and password, nothing typed
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		assertEquals(LinphoneServiceActivity.class.getName(), started(again).getComponent().getClassName());

		// refused while the account is still held: signed out
		ShadowToast.reset();
		// Reuses the first activity, already finishing, to sign in with a wrong password.
		type(a, R.id.passwordField, "secret2");
		a.loginButtonClicked(null);
		waitForToast(R.string.AUTH_FAILED);
		assertNull(app().getPerson());
	}

	@Test
	public void unreachableServerShowsInternalError() {
		LoginActivity a = startAtLogin();
		// Points the client at a port where nothing answers, so the request fails and
		// INTERNAL_ERROR shows.
		NetworkManager.baseUrl = "http://127.0.0.1:1/";
		type(a, R.id.nicknameField, "ann@example.com");
		type(a, R.id.passwordField, "secret1");
		a.loginButtonClicked(null);
		waitForToast(R.string.INTERNAL_ERROR);
		assertNull(app().getPerson());
	}

	@Test
	public void createAccountOpensProfile() {
		Person taken = newPerson("Tom");
		LoginActivity a = startAtLogin();
		a.registerButtonClicked(null);
		waitFor("register screen", () -> screen(a) instanceof LoginActivity.RegisterUsernameFragment);
		// Submitting the empty form puts focus on the first-name field.
		a.signupButtonClicked(null);
		assertTrue(view(a, R.id.firstNameField).isFocused());
		type(a, R.id.firstNameField, "Bea");
		type(a, R.id.lastNameField, "Ray");
		// An e-mail with no @ is refused at once, with a toast and focus back on the e-mail field.
		type(a, R.id.emailField, "bea.example.com");
		a.signupButtonClicked(null);
		assertEquals(app().getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(view(a, R.id.emailField).isFocused());
		// The e-mail of an existing person, so USERNAME_BUSY comes back once the passwords match.
		type(a, R.id.emailField, taken.getEmail());
		type(a, R.id.passwordField, "pass1");
		type(a, R.id.repeatField, "pass2");
		a.signupButtonClicked(null);
		// Mismatched passwords are caught at once, so no wait is needed before reading the toast.
		assertEquals(app().getString(R.string.PASSWORDS_MISMATCH), ShadowToast.getTextOfLatestToast());
		type(a, R.id.repeatField, "pass1");
		a.signupButtonClicked(null);
		waitForToast(R.string.USERNAME_BUSY);

		// A unique e-mail lets the sign-up go through.
		String email = TestSupport.unique("bea") + "@example.com";
		type(a, R.id.emailField, email);
		a.signupButtonClicked(null);
		Intent next = started(a);
		assertTrue(next.getBooleanExtra("afterRegistration", false));
		assertEquals(email, app().getPerson().getEmail());
		assertTrue(app().isAfterRegistration());

		// LinphoneServiceActivity hands over to the main screen, which opens the profile
		Robolectric.buildService(LinphoneService.class).create();
		LinphoneServiceActivity service = Robolectric.buildActivity(LinphoneServiceActivity.class, next).setup().get();
		waitFor("main screen", () -> shadowOf(service).peekNextStartedActivity() != null);
		// Builds the main activity from the intent the service activity started, so it carries
		// whatever that activity passed on, and the new account opens on its profile.
		LinphoneMainActivity main = Robolectric.buildActivity(LinphoneMainActivity.class,
				shadowOf(service).getNextStartedActivity()).setup().visible().get();
		waitFor("profile", () -> screen(main) instanceof ProfileFragment);
		assertEquals("Bea", ((TextView) view(main, R.id.firstNameField)).getText().toString());
	}

	@Test
	public void helpFromLoginAndBack() {
		LoginActivity a = startAtLogin();
		view(a, R.id.nav_bar_rbtn).performClick();
		waitFor("help", () -> screen(a) instanceof LoginActivity.HelpFragment);
		assertTrue(((TextView) view(a, R.id.help_fgt_textview)).getText().toString().contains("Place call"));
		view(a, R.id.nav_bar_lbtn).performClick();
		waitFor("login again", () -> screen(a) instanceof LoginActivity.LoginFragment);
	}

	@Test
	public void newerServerVersionBlocksCalls() {
		Person me = newPerson("Vic");
		Person friend = newPerson("Fay");
		TestSupport.befriend(me, friend);
		// Sets the server's version to 2 so the app learns of a newer version; the finally block
		// puts 1 back so later calls are not blocked.
		TestSupport.post("version", "version", "2");
		try {
			startAtLogin();
			waitFor("newer version known", () -> app().hasNewerVersion());
			LinphoneMainActivity main = TestSupport.signedInMain(me).get();
			// With a newer version known, opening the call screen shows the has_newer_version
			// dialog and places no call.
			main.openCallInProgressScreen(friend, null, null, null, null);
			assertEquals(app().getString(R.string.has_newer_version),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(LinphoneManager.getInstance().getOutgoingCall());
		} finally {
			TestSupport.post("version", "version", "1");
		}
		// the same version as the app's lets calls go again
		app().logout();
		startAtLogin();
		waitFor("version up to date", () -> !app().hasNewerVersion());
	}
}
