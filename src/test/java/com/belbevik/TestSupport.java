/*
 * Helpers the tests share. They let Robolectric's paused main looper run while real background
 * threads work, create accounts and friendships by calling the server at R.string.server_url
 * directly, and bring the app up signed in on the main screen. post, register and befriend go
 * around NetworkManager and fail the test on any HTTP or I/O error. signedInMain needs a Person
 * the server knows, so register or newPerson comes first.
 */
package com.belbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belbevik.activity.LinphoneMainActivity;
import com.belbevik.dto.Person;
import com.belbevik.manager.ApplicationUtils;
import com.belbevik.manager.NetworkManager;

import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for the app's background work, and the stand-in server's accounts.
 */
public final class TestSupport {

	/**
	 * Shared across the whole test run, so every unique call gets a new number.
	 */
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private TestSupport() {}

	public static FotoCallApplication app() {
		return (FotoCallApplication) RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper and its clock run, as the phone would, until cond holds (15 s at most). */
	public static void waitFor(String what, BooleanSupplier cond) {
		// A wall-clock deadline, because the awaited work runs on real threads, not on the
		// looper's simulated clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Advances the paused looper 20 ms and runs whatever is due, which delivers the
			// answers NetworkManager posted to the main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here once the 15 s have passed.
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static String unique(String prefix) {
		// Counter plus the last six digits of nanoTime, such as "ann3x482913", so repeated runs
		// against the same server don't reuse an e-mail.
		return prefix + COUNTER.incrementAndGet() + "x" + System.nanoTime() % 1000000;
	}

	/** A form POST to the stand-in server; answers the body and fails on an HTTP error. */
	public static String post(String path, String... keyValuePairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < keyValuePairs.length; i += 2) {
				// Unlike NetworkManager.post, a null value is not skipped: URLEncoder.encode
				// throws on it.
				form.append(form.length() > 0 ? "&" : "").append(keyValuePairs[i]).append('=')
						.append(URLEncoder.encode(keyValuePairs[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.server_url) + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Only 200 passes; any other code fails the test, with the path as the message, before
			// the body is read.
			assertEquals(path, 200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return body.toString("UTF-8");
			}
		} catch (IOException e) {
			throw new AssertionError(path, e);
		}
	}

	public static Person register(String first, String last, String email, String password) {
		try {
			// The password is sent as its SHA-1 hex, the form Person holds, so signing in later
			// means hashing the plain text the same way.
			return NetworkManager.MAPPER.readValue(post("register", "firstName", first, "lastName", last,
					"username", email, "password", ApplicationUtils.sha1(password), "facebook", "false"), Person.class);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A new account with the password "secret1". */
	public static Person newPerson(String first) {
		return register(first, "Tester", unique(first.toLowerCase()) + "@example.com", "secret1");
	}

	/** a adds b to a's friends. */
	public static void befriend(Person a, Person b) {
		// The hash is SHA-1 of the two ids written one after the other: ids 5 and 12 give
		// sha1("512").
		post("contacts/add", "id", String.valueOf(a.getId()), "friendId", String.valueOf(b.getId()),
				"hash", ApplicationUtils.sha1(String.valueOf(a.getId()) + b.getId()));
	}

	/** p signed in with the terms accepted, the SIP service up, and the main screen shown. */
	public static ActivityController<LinphoneMainActivity> signedInMain(Person p) {
		// Signs in and accepts the terms before the activity starts, so the home screen doesn't
		// stop on TermsFragment.
		app().login(p, null, null, false);
		app().acceptTerms();
		Robolectric.buildService(LinphoneService.class).create();
		ActivityController<LinphoneMainActivity> main = Robolectric.buildActivity(LinphoneMainActivity.class).setup().visible();
		// the friends request of onPostResume answers from this machine well within this time
		for (int i = 0; i < 25; i++) {
			// 25 rounds of 20 ms of looper time plus a 20 ms sleep, about half a second of wall
			// time, with no condition to end early.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
		return main;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}
}
