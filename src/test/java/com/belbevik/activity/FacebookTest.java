/*
 * Robolectric tests for signing in with Facebook, fetching the Facebook user again on a later
 * start, and inviting Facebook friends. The SDK is driven directly: fbUser builds a user object,
 * signIn hands it to LoginActivity as if the login had returned it, and openSession opens an
 * active session from an access token. Results are checked through the started intents, the app's
 * stored person and login type, and the server's invite list.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belbevik.R;
import com.belbevik.dto.Person;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	public void forgetLastApp() {
		// the SDK keeps the session and the application in static fields; each test has a new application
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
	}

	@Test
	public void signInRegistersTheFirstTime() {
		// The first Facebook sign-in creates an account, so the service activity gets
		// afterRegistration true.
		GraphUser user = fbUser();
		Intent first = signIn(user);
		assertEquals(LinphoneServiceActivity.class.getName(), first.getComponent().getClassName());
		assertTrue(first.getBooleanExtra("afterRegistration", false));
		Person p = app().getPerson();
		assertEquals("Fay", p.getFirstName());
		assertEquals("facebook", app().getLastLoginType());

		// Signing in again with the same user finds the existing account: afterRegistration is
		// false and the person id is unchanged.
		app().logout();
		Intent again = signIn(user);
		assertFalse(again.getBooleanExtra("afterRegistration", true));
		assertEquals(p.getId(), app().getPerson().getId());
	}

	@Test
	public void nextStartFetchesTheUserAgain() {
		app().login(newPerson("Fin"), fbUser(), null, false);
		openSession();
		// Request logging is turned on so that the /me request shows up in the log, which is how
		// the test sees it was sent.
		Settings.setIsDebugEnabled(true);
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor("the me request", () -> ShadowLog.getLogsForTag("FacebookSDK.Request").stream().anyMatch(l -> l.msg.contains("/me?")));
		// Facebook can't be reached: no user comes back, and the app stays as it was
		waitFor("the failed answer", () -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("Fin", app().getPerson().getFirstName());
	}

	@Test
	public void inviteOpensSessionOrRequestsDialog() {
		Person me = newPerson("Flo");
		LinphoneMainActivity main = signedInMain(me).get();
		main.onClick(main.findViewById(R.id.tab_bar_contact));
		ContactsTest.click(main, R.id.facebookButton);
		// With no open session, the button starts the SDK's login activity.
		waitFor("Facebook's login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(com.facebook.LoginActivity.class.getName(), login.getComponent().getClassName());

		// Once a session is open, the same button shows a WebDialog instead.
		openSession();
		main.findViewById(R.id.facebookButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		WebView web = find(dialog.getWindow().getDecorView());
		// Hands the dialog's WebViewClient the success URL it would load, with a request id and
		// two recipients.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?request=77&to%5B0%5D=fb101&to%5B1%5D=fb102");
		// The server's invite list then holds the second recipient with type 2, and the
		// request-sent dialog is showing.
		waitFor("recorded", () -> post("invites/list", "id", "" + me.getId()).contains("\"fb102\",\"type\":2"));
		assertTrue(ContactsTest.dialogSays(main.getString(R.string.request_sent)));
	}

	static GraphUser fbUser() {
		GraphUser u = GraphObject.Factory.create(GraphUser.class);
		// The id and username are unique on each call, so every test's user is new to the server.
		u.setId(unique("9"));
		u.setUsername(unique("fay"));
		u.setFirstName("Fay");
		u.setLastName("Book");
		return u;
	}

	static Intent signIn(GraphUser user) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen follows the splash, so the response is processed only once the nickname
		// field exists.
		waitFor("the login screen after the splash", () -> login.findViewById(R.id.nicknameField) != null);
		login.processFacebookResponse(user);
		// Sign-in ends with the activity finishing, and the intent it started is returned.
		waitFor("signed in", () -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	static void openSession() {
		// Opens the active session from an existing access token without the SDK's login activity,
		// then checks that it is open.
		Session.openActiveSessionWithAccessToken(app(), AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null), null);
		assertTrue(Session.getActiveSession().isOpened());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null if there
	 * is none.
	 */
	static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i)) != null)
				return find(((ViewGroup) v).getChildAt(i));
		return null;
	}
}
