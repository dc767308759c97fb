/*
 * Base for the app's activities. onCreate caches the application and creates a Handler on the main
 * thread; onStart and onStop toggle the stopped flag; one non-cancelable progress dialog is
 * created lazily and reused; Toast and AlertDialog helpers show messages. The inner
 * HttpResponseHandler closes that dialog on success and on failure, and also shows a message on
 * failure, so an override that skips super leaves the dialog on screen.
 */
package com.belbevik.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.belbevik.FotoCallApplication;
import com.belbevik.R;

/**
 * Base of the app's activities: the application, a progress dialog, messages, and the handler
 * for the server's answers.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {
	protected FotoCallApplication mApp;
	protected Handler mHandler;
	/** True between onStop and the next onStart, when fragment transactions must wait. */
	protected boolean stopped;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = getApp();
		// Created in onCreate on the main thread, so it is bound to the main looper and anything
		// posted through it runs on the UI thread.
		mHandler = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		// Set before super.onStop, so anything reached during the stop already sees the activity
		// as stopped.
		stopped = true;
		super.onStop();
	}

	public FotoCallApplication getApp() {
		return (FotoCallApplication) getApplication();
	}

	public void showProgress() {
		// Created once per activity and then only shown or dismissed; since it is not cancelable,
		// Back cannot close it, only hideProgress can.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showMessage(int resId) {
		showMessage(getString(resId));
	}

	public void showDialogMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public void showDialogMessage(int resId) {
		showDialogMessage(getString(resId));
	}

	/** Answers of NetworkManager's requests, on the main thread. */
	public class HttpResponseHandler {
		public void onSuccess(String response) {
			hideProgress();
		}

		/** content is the server's message, or null when the server could not be reached. */
		public void onFailure(Throwable error, String content) {
			hideProgress();
			Log.e("FotoCall", "request failed", error);
			// A null or empty server message falls back to the INTERNAL_ERROR string.
			showMessage(content != null && content.length() > 0 ? content : getString(R.string.INTERNAL_ERROR));
		}
	}
}
