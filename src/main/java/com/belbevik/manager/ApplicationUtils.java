/*
 * Static helpers with no shared state: SHA-1 hashing, e-mail checking, hiding the soft keyboard,
 * naming the device for the camera workaround list, turning a Uri into a file path, decoding a
 * scaled thumbnail, and loading or downloading images. getThumbnail blocks while it reads the
 * image twice, and saveFileToDevice blocks for a whole HTTP download. loadImageAsync hands the
 * work to the ImageLoader singleton and returns at once. The download reuses
 * NetworkManager.readAll, which is why this class sits in the same package.
 */
package com.belbevik.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.belbevik.FotoCallApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApplicationUtils {
	/** The longest side of a thumbnail (the uploaded avatar). */
	private static final int THUMBNAIL_SIZE = 400;

	/** The SHA-1 hash of s (UTF-8) as 40 lower-case hex digits. */
	public static String sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			// %02x prints a negative byte as its unsigned value (-1 as "ff") and pads small ones
			// (10 as "0a"), so each of the 20 digest bytes gives exactly two digits, 40 in all.
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Java requires every platform to provide SHA-1 and UTF-8, so both checked causes are
			// wrapped as unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isValidEmail(String email) {
		// A null email throws here rather than returning false.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused there is no window token to pass, so the keyboard is left as it is.
		if (view != null) {
			InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** True on a device whose camera app returned no photo before (FotoCallApplication.addDevice). */
	public static boolean hasImageCaptureBug(FotoCallApplication app) {
		// Matches the whole brand/product/device string exactly, so a recorded device with a
		// different product value doesn't count.
		return app.getDevices().contains(getDeviceName());
	}

	/** This device as brand/product/device, as FotoCallApplication.addDevice records it. */
	public static String getDeviceName() {
		return Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE;
	}

	/** The file's path: a file Uri's own, or a content Uri's DATA column (null when the resolver has none). */
	public static String getFilePathFromContentUri(Uri uri, ContentResolver contentResolver) {
		// A file Uri needs no query; its own path is the answer.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = contentResolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			// Only the first row is read, and an empty cursor gives null; the finally clause
			// closes the cursor on every path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The image at uri scaled down by a power of two until its longest side is at most THUMBNAIL_SIZE. */
	public static Bitmap getThumbnail(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds and allocates no pixels; the stream can't be
		// rewound, so it is opened again for the real decode.
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int side = Math.max(options.outWidth, options.outHeight);
		// outWidth and outHeight stay -1 when the data can't be decoded, so side <= 0 means this
		// isn't an image.
		if (side <= 0)
			throw new IOException("Not an image: " + uri);
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubling keeps the factor a power of two: a longest side of 3000 goes 1, 2, 4, 8,
		// stopping at 3000/8 = 375 <= 400, so the image decodes at an eighth of its size.
		while (side / options.inSampleSize > THUMBNAIL_SIZE)
			options.inSampleSize *= 2;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// The full decode can still fail after the bounds pass did not, for example on truncated
		// data.
		if (bitmap == null)
			throw new IOException("Not an image: " + uri);
		return bitmap;
	}

	public static void loadImageAsync(Context context, String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	/**
	 * Downloads url into file; true when it was saved. It uses the network, so callers run it off
	 * the main thread.
	 */
	public static boolean saveFileToDevice(final String url, final File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any code other than 200, including other 2xx codes, returns false before
				// anything is written.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				// The whole body is buffered in memory before the file is opened, so a read
				// failure never leaves a partly written file.
				byte[] data = NetworkManager.readAll(connection.getInputStream());
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				return true;
			} finally {
				// Runs on every path, including the early false return.
				connection.disconnect();
			}
		} catch (Exception e) {
			// Deletes anything partly written, and with it any file already at that path,
			// whichever step failed.
			file.delete();
			return false;
		}
	}
}
