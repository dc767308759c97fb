/*
 * Builds each request as a path plus an optional body and hands it to send, which runs it on one
 * shared single-thread executor, so requests run one at a time in the order they were made. post
 * turns key/value pairs into a URL-encoded form and skips pairs whose value is null. doFileUpload
 * reads its stream on the caller's thread and posts the raw bytes. Every outcome is posted back to
 * the main looper, so handler code always runs on the UI thread. baseUrl is read when a request
 * runs, not when it is queued, and must be set before the first one runs.
 */
package com.belbevik.manager;

import android.os.Handler;
import android.os.Looper;

import com.belbevik.activity.AbstractFragmentActivity.HttpResponseHandler;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the app's server. Each runs on one background thread and answers its handler on the
 * main thread: onSuccess(body) for a 2xx answer, onFailure(error, body) for an HTTP error (the body
 * is the server's message) and onFailure(error, null) when the server can't be reached.
 */
public class NetworkManager {
	/**
	 * Shared with callers for parsing answers; unknown JSON properties are ignored instead of
	 * failing the parse.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** The server's base URL, ending with '/'; FotoCallApplication sets it from R.string.server_url. */
	public static String baseUrl;

	/**
	 * Milliseconds, used for both connecting and reading, so one stalled request can hold the
	 * single worker for up to 30 s in each phase.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * One thread: a slow request delays every later one, and answers are delivered in request
	 * order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public static void requestGetVersion(HttpResponseHandler handler) {
		// No body, so send leaves the connection's default GET.
		send("version", null, null, handler);
	}

	public static void requestLogin(String login, String password, String socialId, boolean facebook, HttpResponseHandler handler) {
		// A null socialId or password is left out of the form, not sent empty, because post skips
		// null values.
		post("login", handler, "username", login, "password", password, "socialId", socialId, "facebook", String.valueOf(facebook));
	}

	public static void requestRegister(String firstName, String lastName, String username, String password, String socialId, boolean facebook, HttpResponseHandler handler) {
		post("register", handler, "firstName", firstName, "lastName", lastName, "username", username, "password", password,
				"socialId", socialId, "facebook", String.valueOf(facebook));
	}

	public static void requestGetContacts(long id, String hash, HttpResponseHandler handler) {
		post("contacts", handler, "id", String.valueOf(id), "hash", hash);
	}

	public static void requestAddContact(long id, long friendId, String hash, HttpResponseHandler handler) {
		post("contacts/add", handler, "id", String.valueOf(id), "friendId", String.valueOf(friendId), "hash", hash);
	}

	/** Answers Person[]: the people whose first name, last name or e-mail contains the criteria. */
	public static void requestSearchFriends(long id, String criteria, HttpResponseHandler handler) {
		post("search", handler, "id", String.valueOf(id), "criteria", criteria);
	}

	public static void requestAddInviteRequest(long id, String contact, int type, HttpResponseHandler handler) {
		post("invites", handler, "id", String.valueOf(id), "contact", contact, "type", String.valueOf(type));
	}

	public static void requestUpdateProfile(long id, String firstName, String lastName, String facebookName, String twitterName, HttpResponseHandler handler) {
		post("profile", handler, "id", String.valueOf(id), "firstName", firstName, "lastName", lastName,
				"facebookName", facebookName, "twitterName", twitterName);
	}

	/**
	 * Reads the stream here (an IOException is thrown to the caller) and uploads it in the background.
	 * type is avatar (answers the new photo id), image or pdf (answer the file's path for Person.getFileUrl).
	 */
	public static void doFileUpload(long id, String type, InputStream is, HttpResponseHandler handler) throws IOException {
		byte[] data;
		try {
			// Reading here means a read failure reaches the caller as a thrown IOException, while
			// network failures arrive later through onFailure; the stream is closed even if
			// reading fails.
			data = readAll(is);
		} finally {
			is.close();
		}
		// Only type is encoded; id is a long and needs no escaping.
		send("upload?id=" + id + "&type=" + encode(type), data, "application/octet-stream", handler);
	}

	private static void post(String path, HttpResponseHandler handler, String... keyValues) {
		StringBuilder form = new StringBuilder();
		// Pairs are taken two at a time, so keyValues needs an even length; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			// A null value drops its key too: ("a","1","b",null,"c","x y") gives a=1&c=x+y.
			if (keyValues[i + 1] == null)
				continue;
			if (form.length() > 0)
				form.append('&');
			// Only the value is encoded; keys are written as given.
			form.append(keyValues[i]).append('=').append(encode(keyValues[i + 1]));
		}
		// getBytes uses the platform charset, but after encoding the form is plain ASCII, so the
		// bytes are the same on any device.
		send(path, form.toString().getBytes(), "application/x-www-form-urlencoded", handler);
	}

	/** A GET when body is null, else a POST of body. */
	private static void send(final String path, final byte[] body, final String contentType, final HttpResponseHandler handler) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String content = null;
				Throwable error = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					// setDoOutput makes HttpURLConnection send a POST; without a body the default
					// GET is used.
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", contentType);
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					int code = connection.getResponseCode();
					// On an error status getInputStream throws, so the error stream carries the
					// server's message; it can be null, hence the check on the next line.
					InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
					content = in == null ? null : new String(readAll(in), "UTF-8");
					// A non-2xx code becomes an error, but the body read above still goes to
					// onFailure.
					if (code / 100 != 2)
						error = new IOException("HTTP " + code + " from " + path);
					connection.disconnect();
				} catch (IOException e) {
					error = e;
					// Clears any body read before the exception, so onFailure gets null, the sign
					// that the server could not be reached.
					content = null;
				}
				// Copied into finals so the main-thread Runnable can capture them.
				final String answer = content;
				final Throwable failure = error;
				// Posts to the main looper, so handler methods never run on the executor thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (failure == null)
							handler.onSuccess(answer);
						else
							handler.onFailure(failure, answer);
					}
				});
			}
		});
	}

	/**
	 * Reads to end of stream in 8 KB chunks and closes in itself, so callers need not close it.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static String encode(String value) {
		try {
			// Every Java platform supports UTF-8, so the catch never runs in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
