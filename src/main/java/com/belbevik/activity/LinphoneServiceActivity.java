/*
 * Start-up activity that makes sure LinphoneService is running, registers the user's SIP account
 * and then opens LinphoneMainActivity. If the service is already ready, it proceeds at once.
 * Otherwise it starts the service, and a ServiceWaitThread polls for readiness and posts
 * onServiceReady back through mHandler. onServiceReady waits one more second, registers the
 * account, forwards the original intent's data and extras to the main activity, and finishes.
 */
package com.belbevik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belbevik.FotoCallApplication;
import com.belbevik.R;
import com.belbevik.dto.Person;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCoreException;

public class LinphoneServiceActivity extends Activity {

	private ServiceWaitThread mThread;
	private Handler mHandler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			// start linphone as background  
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
		}
	}

	protected void onServiceReady() {
		// set first class to start on incoming call
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(LinphoneMainActivity.class);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// register the user's SIP account
				if(LinphoneManager.isInstanciated()){
					try {
						Person fotoCallAccount = ((FotoCallApplication)getApplication()).getPersonWithRestore();
						LinphoneManager.getInstance().setContactParams(fotoCallAccount.getDisplayName());
						// The account details come from the restored Person, with the SIP domain
						// taken from resources.
						LinphoneManager.getInstance().initAccount(fotoCallAccount.getSipName(), fotoCallAccount.getSipName(), fotoCallAccount.getSipSecret(), getString(R.string.sip_domain));
					} catch (LinphoneCoreException e) {
						// A registration failure is only printed; the main activity is still
						// launched.
						e.printStackTrace();
					}
				}
				
				startActivity(new Intent()
				.setClass(LinphoneServiceActivity.this, LinphoneMainActivity.class)
				.setData(getIntent().getData())
				.putExtras(getIntent()));
				finish();
			}
		}, 1000);
	}

	private class ServiceWaitThread extends Thread {
		public void run() {
			// Checks readiness every 30 ms on this background thread, so the UI thread is never
			// blocked.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					// An interrupt ends the wait with an unchecked exception, so onServiceReady is
					// never posted.
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			mHandler.post(new Runnable() {
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}
}
