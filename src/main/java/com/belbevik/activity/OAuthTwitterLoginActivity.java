/*
 * Runs the OAuth flow in two background tasks. The first fetches a request token bound to
 * CALLBACK_URL, then loads its authorization page on the main thread. The WebViewClient catches
 * the redirect; when it carries a verifier, the second task exchanges the stored request token and
 * the verifier for an access token and passes it to TwitterManager.tokenIsValid. mRequestToken is
 * shared by both tasks and is always set before any callback can arrive, because the page is
 * loaded only after the token is stored.
 */
package com.belbevik.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbevik.R;
import com.belbevik.manager.TwitterManager;
import com.belbevik.manager.TwitterUser;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter with OAuth 1.0a: the authorization page is shown in a WebView and its redirect to
 * CALLBACK_URL is caught. Answers RESULT_OK with the "twitter_user" extra, or RESULT_CANCELED when the
 * user refuses, leaves with Back, or Twitter can't be reached.
 */
public class OAuthTwitterLoginActivity extends Activity {

	public static final String CALLBACK_URL = "belbevik-oauth://twitter-callback";

	private Twitter			mTwitter;
	private RequestToken	mRequestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth_twitter_login);

		final WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load ordinary pages itself; the callback URL is
				// never loaded, only read.
				if (!url.startsWith(CALLBACK_URL)) return false;
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// Finishing without setResult makes the caller receive RESULT_CANCELED.
				if (verifier == null) {
					// the user refused ("denied") the access
					finish();
				} else {
					requestAccessToken(verifier);
				}
				return true;
			}
		});

		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		// Network calls run off the main thread; onPostExecute runs back on the main thread, where
		// a null token finishes the activity with RESULT_CANCELED.
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					return mTwitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					Log.e(OAuthTwitterLoginActivity.class.getName(), "request token failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken token) {
				mRequestToken = token;
				if (token == null)
					finish();
				else
					webView.loadUrl(token.getAuthorizationURL());
			}
		}.execute();
	}

	private void requestAccessToken(String verifier) {
		new AsyncTask<String, Void, TwitterUser>() {
			@Override
			protected TwitterUser doInBackground(String... params) {
				try {
					AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
					// The user ID is turned into a string for the check; whatever tokenIsValid
					// returns, including null, becomes this task's result.
					return TwitterManager.tokenIsValid(token.getToken(), token.getTokenSecret(), String.valueOf(token.getUserId()));
				} catch (TwitterException e) {
					Log.e(OAuthTwitterLoginActivity.class.getName(), "access token failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(TwitterUser user) {
				// Only a non-null user sets RESULT_OK with the "twitter_user" extra; otherwise the
				// activity finishes with the default RESULT_CANCELED.
				if (user != null)
					setResult(RESULT_OK, new Intent().putExtra("twitter_user", user));
				finish();
			}
		}.execute(verifier);
	}
}
