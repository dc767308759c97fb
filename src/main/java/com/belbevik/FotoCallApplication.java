/*
 * Keeps the signed-in Person, their friends and a Twitter user in memory, and mirrors what must
 * survive a process restart into the private "fotocall" preferences. onCreate must run before
 * anything else: it opens the preferences, sets NetworkManager's base URL from resources and sets
 * up the image loader with in-memory caching. login stores the person as JSON together with the
 * sign-in type and credentials; getPersonWithRestore parses that JSON back once the in-memory
 * person is gone; logout clears both. The remaining getters each read one preference key,
 * defaulting to null, false or an empty set.
 */
package com.belbevik;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.belbevik.dto.Person;
import com.belbevik.manager.NetworkManager;
import com.belbevik.manager.TwitterUser;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the signed-in person and their friends. What must survive a restart (the person, how
 * they signed in, accepted terms, ...) is kept in SharedPreferences.
 */
public class FotoCallApplication extends Application {
	/**
	 * Preference keys; renaming one leaves values already saved under the old name unreachable.
	 */
	private static final String PERSON = "person";
	private static final String LOGIN_TYPE = "loginType";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String TWITTER_AT = "twitterAT";
	private static final String TWITTER_ATS = "twitterATS";
	private static final String TWITTER_USER_ID = "twitterUserId";
	private static final String AFTER_REGISTRATION = "afterRegistration";
	private static final String TERMS_ACCEPTED = "termsAccepted";
	private static final String NEWER_VERSION = "newerVersion";
	private static final String DEVICES = "imageCaptureBugDevices";

	private SharedPreferences prefs;
	private Person person;
	/**
	 * Starts as an empty array rather than null, so getFriendBySipName can loop safely before
	 * setFriends is called.
	 */
	private Person[] friends = new Person[0];
	private TwitterUser twitterUser;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("fotocall", MODE_PRIVATE);
		NetworkManager.baseUrl = getString(R.string.server_url);
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).build())
				.build());
	}

	public Person getPerson() {
		return person;
	}

	/** The signed-in person, read back from the preferences when the process was restarted. */
	public Person getPersonWithRestore() {
		// The preferences are read only when no person is held in memory; stored JSON that fails
		// to parse is logged and null is returned.
		String json = person == null ? prefs.getString(PERSON, null) : null;
		if (json != null) {
			try {
				person = NetworkManager.MAPPER.readValue(json, Person.class);
			} catch (IOException e) {
				Log.e("FotoCall", "stored person unreadable", e);
			}
		}
		return person;
	}

	/** Remembers the person and how they signed in ("facebook", "twitter" or "common") for the next start. */
	public void login(Person person, GraphUser facebookUser, TwitterUser twitterUser, boolean afterRegistration) {
		this.person = person;
		// All values go through one editor and are written by a single asynchronous apply at the
		// end; a serialisation failure is only logged and the other keys are still written.
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString(PERSON, NetworkManager.MAPPER.writeValueAsString(person));
		} catch (IOException e) {
			Log.e("FotoCall", "person not stored", e);
		}
		editor.putBoolean(AFTER_REGISTRATION, afterRegistration);
		// Facebook takes precedence when both users are passed, and stores no credentials; the
		// twitterUser field is set only in the Twitter branch.
		if (facebookUser != null) {
			editor.putString(LOGIN_TYPE, "facebook");
		} else if (twitterUser != null) {
			this.twitterUser = twitterUser;
			editor.putString(LOGIN_TYPE, "twitter");
			editor.putString(TWITTER_AT, twitterUser.getAccessToken());
			editor.putString(TWITTER_ATS, twitterUser.getAccessTokenSecret());
			editor.putString(TWITTER_USER_ID, twitterUser.getId());
		} else {
			editor.putString(LOGIN_TYPE, "common");
			// The common sign-in saves the person's email and whatever getPassword returns, which
			// getUsername and getPassword later read back.
			editor.putString(USERNAME, person.getEmail());
			editor.putString(PASSWORD, person.getPassword());
		}
		editor.apply();
	}

	/** Forgets the person and the saved sign-in (and closes a Facebook session). */
	public void logout() {
		person = null;
		friends = new Person[0];
		twitterUser = null;
		// Only the sign-in keys are removed; accepted terms, the newer-version flag and the
		// camera-device list survive a logout.
		prefs.edit().remove(PERSON).remove(LOGIN_TYPE).remove(USERNAME).remove(PASSWORD).remove(TWITTER_AT)
				.remove(TWITTER_ATS).remove(TWITTER_USER_ID).remove(AFTER_REGISTRATION).apply();
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
	}

	public boolean isAfterRegistration() {
		return prefs.getBoolean(AFTER_REGISTRATION, false);
	}

	/** When the terms were accepted, or null until they are. */
	public String getTermsAccepted() {
		return prefs.getString(TERMS_ACCEPTED, null);
	}

	public void acceptTerms() {
		// Stores the current time formatted in the default locale; callers only check for
		// non-null, and the text is never parsed back.
		prefs.edit().putString(TERMS_ACCEPTED, DateFormat.getDateTimeInstance().format(new Date())).apply();
	}

	/** Records whether the server's version number is above this app's versionCode. */
	public void checkNewerVersion(Integer serverVersion) {
		try {
			int own = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// Example: server 12 against versionCode 10 stores true; 10 against 10, or a null
			// serverVersion, stores false. If the package lookup fails, the earlier flag is kept.
			prefs.edit().putBoolean(NEWER_VERSION, serverVersion != null && serverVersion > own).apply();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("FotoCall", "own package not found", e);
		}
	}

	public boolean hasNewerVersion() {
		return prefs.getBoolean(NEWER_VERSION, false);
	}

	/** Remembers a device (brand/product/device) whose camera app returns no photo. */
	public void addDevice(String device) {
		// The set returned by getStringSet must not be changed in place, so it is copied before
		// adding; adding a device already listed leaves the set unchanged.
		Set<String> devices = new HashSet<String>(getDevices());
		devices.add(device);
		prefs.edit().putStringSet(DEVICES, devices).apply();
	}

	public Set<String> getDevices() {
		return prefs.getStringSet(DEVICES, Collections.<String>emptySet());
	}

	public TwitterUser getTwitterUser() {
		return twitterUser;
	}

	public void setTwitterUser(TwitterUser twitterUser) {
		this.twitterUser = twitterUser;
	}

	public void setFriends(Person[] friends) {
		this.friends = friends;
	}

	public Person getFriendBySipName(String sipName) {
		for (Person friend : friends) {
			// Returns the first friend whose SIP name matches; friends with no SIP name are
			// skipped, and a null argument never matches, so the result is null.
			if (friend.getSipName() != null && friend.getSipName().equals(sipName))
				return friend;
		}
		return null;
	}

	public String getLastLoginType() {
		return prefs.getString(LOGIN_TYPE, null);
	}

	public String getUsername() {
		return prefs.getString(USERNAME, null);
	}

	/** The SHA-1 hash of the password, as the server takes it. */
	public String getPassword() {
		return prefs.getString(PASSWORD, null);
	}

	public String getTwitterAT() {
		return prefs.getString(TWITTER_AT, null);
	}

	public String getTwitterATS() {
		return prefs.getString(TWITTER_ATS, null);
	}

	public String getTwitterUserId() {
		return prefs.getString(TWITTER_USER_ID, null);
	}

	public static File getPicturesStorageDir() {
		return publicDir(Environment.DIRECTORY_PICTURES);
	}

	public static File getDownloadsStorageDir() {
		return publicDir(Environment.DIRECTORY_DOWNLOADS);
	}

	private static File publicDir(String type) {
		File dir = Environment.getExternalStoragePublicDirectory(type);
		// The mkdirs result is ignored; the directory is returned even if it could not be created.
		dir.mkdirs();
		return dir;
	}
}
