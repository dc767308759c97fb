/*
 * Tests sign-in with Twitter, inviting followers and posting a status, against the server that the
 * sign-in WebView's URL points at. authorize plays the browser: it fetches the authorization page,
 * requests the approve or deny URL without following redirects and hands the redirect's Location
 * to the activity's WebViewClient, which must claim it and finish the activity. asked and started
 * read starts recorded by Robolectric, and twitter builds a twitter4j client from a TwitterUser's
 * token to read back what the app sent as that user.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.app;
import static com.belbevik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.belbevik.R;
import com.belbevik.TestSupport;
import com.belbevik.dto.InviteContact;
import com.belbevik.dto.Person;
import com.belbevik.manager.TwitterManager;
import com.belbevik.manager.TwitterUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/** Plays the browser in the sign-in WebView: the page, then approve as screenName (null: Cancel). */
	private static Activity authorize(Intent intent, String screenName) throws Exception {
		OAuthTwitterLoginActivity a = Robolectric.buildActivity(OAuthTwitterLoginActivity.class, intent).setup().get();
		WebView web = a.findViewById(R.id.webView);
		// The activity loads the page asynchronously, so the test polls until the WebView has a
		// URL.
		waitFor("authorization page", () -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("Authorize app"));
		}
		// Appended with & because the authorization URL already carries a query.
		HttpURLConnection c = (HttpURLConnection) new URL(url + (screenName == null ? "&deny=Cancel" : "&screen_name=" + screenName)).openConnection();
		// The 302 is kept so its Location, the callback, can be handed to the WebViewClient as a
		// browser would.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// True means the client took the callback itself instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		waitFor("sign-in result", a::isFinishing);
		return a;
	}

	/** What a started for the sign-in with Twitter (request code 4). */
	private static Intent asked(Activity a) {
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		// Draining it keeps started() from later returning this sign-in start instead of the next
		// one.
		shadowOf(a).getNextStartedActivity();  // the same start, off the plain list
		assertEquals(4, asked.requestCode);
		return asked.intent;
	}

	private static Intent started(Activity a) {
		waitFor("next activity", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Twitter twitter(TwitterUser u) {
		Twitter t = new TwitterFactory().getInstance();
		t.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		t.setOAuthAccessToken(new AccessToken(u.getAccessToken(), u.getAccessTokenSecret()));
		return t;
	}

	private static void tap(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			InviteContact c = (InviteContact) list.getItemAtPosition(i);
			if (c != null && name.equals(c.getDisplayName())) {
				// A fresh row is bound with getView, so the follower need not be visible in the
				// list.
				list.getAdapter().getView(i, null, list).findViewById(R.id.addButton).performClick();
				return;
			}
		}
		fail(name);
	}

	private static void waitForDialog(int resId) {
		String text = app().getString(resId);
		// Waits for the newest alert dialog to carry exactly that message.
		waitFor(text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void signInWithTwitterRegistersThenSignsInAgainWithStoredToken() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		login.twitterButtonClicked(null);
		// Cancelling on the page finishes the sign-in activity with RESULT_CANCELED.
		Activity refused = authorize(asked(login), null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

		login.twitterButtonClicked(null);
		Intent asked = asked(login);
		Activity oauth = authorize(asked, "lena_fox");
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		// Hands the sign-in result back to LoginActivity as the answer to request 4.
		shadowOf(login).receiveResult(asked, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		Intent next = started(login);
		assertEquals(LinphoneServiceActivity.class.getName(), next.getComponent().getClassName());
		// A first sign-in registers an account, so afterRegistration is true and the email becomes
		// the screen name plus @twitter.
		assertTrue(next.getBooleanExtra("afterRegistration", false));
		Person me = app().getPerson();
		assertEquals("lena_fox@twitter", me.getEmail());
		assertEquals("Lena Fox", me.getFirstName());
		String token = app().getTwitterUser().getAccessToken();

		// the next start checks the stored token with Twitter and signs in to the same account
		app().setTwitterUser(null);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		// The default of true makes a missing extra fail: a returning user must get false.
		assertFalse(started(again).getBooleanExtra("afterRegistration", true));
		assertEquals(me.getId(), app().getPerson().getId());
		assertEquals(token, app().getTwitterUser().getAccessToken());
	}

	@Test
	public void invitingFollowersPagesThemAndSendsDirectMessages() throws Exception {
		Person me = TestSupport.newPerson("Ivy");
		LinphoneMainActivity main = TestSupport.signedInMain(me).get();
		// Signs mia_hart in directly through the sign-in activity and takes the TwitterUser from
		// its result.
		TwitterUser mia = shadowOf(authorize(new Intent(app(), OAuthTwitterLoginActivity.class), "mia_hart"))
				.getResultIntent().getParcelableExtra("twitter_user");
		assertEquals(25, mia.getFollowersCount());
		app().setTwitterUser(mia);

		// signed in to Twitter already: the list shows the first 20 and the placeholder row
		main.twitterContactsButtonClicked(null);
		assertNull(shadowOf(main).getNextStartedActivity());
		waitFor("first page", () -> main.findViewById(R.id.listView) != null
				&& ((ListView) main.findViewById(R.id.listView)).getCount() == 21);
		ListView list = main.findViewById(R.id.listView);
		assertNull(list.getItemAtPosition(20));
		// the placeholder bound again before its page comes asks for it once
		list.getAdapter().getView(20, null, list);
		// Binds the placeholder a second time; with 25 followers the second page adds the last 5,
		// giving 25 rows and no placeholder.
		list.setSelection(20);
		waitFor("second page", () -> list.getCount() == 25);
		// Gives a duplicate page request time to land; the count must still be 25.
		Thread.sleep(300);
		waitFor("no page twice", () -> list.getCount() == 25);
		assertEquals("Adam Novak", ((InviteContact) list.getItemAtPosition(0)).getDisplayName());
		assertEquals("Yusuf Demir", ((InviteContact) list.getItemAtPosition(24)).getDisplayName());

		// Messages already sent as mia, so the refused invite below can be shown to add none.
		int sent = twitter(mia).getDirectMessages(20).size();
		tap(list, "Bella Berg");
		waitForDialog(R.string.request_sent);
		// The invite must be recorded on the server for contact 2002, the follower the direct
		// message below is addressed to.
		waitFor("invite recorded", () -> TestSupport.post("invites/list", "id", "" + me.getId())
				.equals("[{\"contact\":\"2002\",\"type\":1}]"));
		DirectMessage dm = twitter(mia).getDirectMessages(20).get(0);
		assertEquals(2002, dm.getRecipientId());
		assertEquals(app().getString(R.string.TWITTER_BODY, "Mia Hart"), dm.getText());

		// Twitter refuses messages to this follower
		tap(list, "Yusuf Demir");
		waitForDialog(R.string.twitter_request_failed);
		assertEquals(sent + 1, twitter(mia).getDirectMessages(20).size());
	}

	@Test
	public void updateStatusPostsAStatus() throws Exception {
		Activity oauth = authorize(new Intent(app(), OAuthTwitterLoginActivity.class), "tom_reyes");
		TwitterUser tom = shadowOf(oauth).getResultIntent().getParcelableExtra("twitter_user");
		// Posts with tom's own token, then reads it back as the newest tweet on his timeline.
		assertTrue(TwitterManager.updateStatus(tom.getAccessToken(), tom.getAccessTokenSecret(), "Calling with photos"));
		assertEquals("Calling with photos", twitter(tom).getUserTimeline().get(0).getText());
		// a token Twitter doesn't know is refused
		assertFalse(TwitterManager.updateStatus("1002-revoked", "x", "Not posted"));
	}
}
