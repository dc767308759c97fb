/*
 * Drives the app's main screen. A fixed table of fragments, indexed by the F_ constants, is
 * swapped into one container by showFragment, which also records the previous and current index
 * and highlights the matching tab. Tab clicks, button handlers called by fragments and adapters,
 * and the SIP call callbacks all lead into showFragment. Results from the gallery, the camera, the
 * Twitter login and the mail chooser come back through onActivityResult under request codes 2, 1,
 * 4 and 5. Image uploads, Twitter calls and file downloads run on AsyncTasks and hand their
 * results to the fragment chosen by currFragment or isInCall, and the friends list is fetched on
 * every resume and fetched again when a caller or message sender is not yet known.
 */
package com.belbevik.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belbevik.FotoCallApplication;
import com.belbevik.R;
import com.belbevik.activity.fragment.CallInProgressFragment;
import com.belbevik.activity.fragment.ContactsFragment;
import com.belbevik.activity.fragment.ContactsInviteFragment;
import com.belbevik.activity.fragment.ContactsListFragment;
import com.belbevik.activity.fragment.FileNavigatorFragment;
import com.belbevik.activity.fragment.HelpFragment;
import com.belbevik.activity.fragment.HomeFragment;
import com.belbevik.activity.fragment.ImageFragment;
import com.belbevik.activity.fragment.PlaceCallFragment;
import com.belbevik.activity.fragment.ProfileFragment;
import com.belbevik.activity.fragment.SearchFotoCallFragment;
import com.belbevik.activity.fragment.TermsFragment;
import com.belbevik.dto.InviteContact;
import com.belbevik.dto.Person;
import com.belbevik.manager.ApplicationUtils;
import com.belbevik.manager.NetworkManager;
import com.belbevik.manager.TwitterManager;
import com.belbevik.manager.TwitterSearchResult;
import com.belbevik.manager.TwitterUser;
import com.belbevik.view.TabBar;
import com.belbevik.view.adapter.InviteContactAdapter;
import com.belbevik.view.adapter.PersonAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract, so a concrete subclass is what actually runs. Tab clicks arrive through
 * OnClickListener, and row-button taps from both the person list and the invite list arrive
 * through the two adapter listener interfaces, told apart by the overloads on Person and
 * InviteContact.
 */
public abstract class MainActivity extends SipBasedMainActivity implements OnClickListener,
		PersonAdapter.ButtonClickListener, InviteContactAdapter.ButtonClickListener {

	/**
	 * These are indices into the fragments array and the values held by currFragment and
	 * prevFragment. F_MENU_TAKEPHOTO has no fragment, because showFragment launches the camera for
	 * it instead of switching screens.
	 */
	private static final int F_HOME = 0;
	private static final int F_MENU_CONTACTS = 1;
	private static final int F_MENU_TAKEPHOTO = 2;
	private static final int F_MENU_PLACECALL = 3;
	private static final int F_MENU_PROFILE = 4;
	private static final int F_MENU_HELP = 5;
	private static final int F_TERMS = 6;
	private static final int F_CONTACTS_INVITE = 7;
	private static final int F_CONTACTS_LIST = 8;
	private static final int F_CONTACTS_SEARCH_FOTOCALL = 9;
	private static final int F_FILE_NAVIGATOR = 10;
	private static final int F_CALL_IN_PROGRESS = 11;
	private static final int F_IMAGE_PREVIEW = 12;
	
	/**
	 * Extra column requested next to the phone and email columns, so each contact row also carries
	 * a thumbnail URI.
	 */
	private static final String PHOTO_THUMBNAIL_URI = "photo_thumb_uri";
	/**
	 * One projection is shared by the phone query and the email query in
	 * searchAddressBookButtonClicked. Each query looks up only the column indices it needs.
	 */
	private static final String [] PROJECTION = new String [] {
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Email.DATA,
        PHOTO_THUMBNAIL_URI
	};

	/**
	 * True from onCreate until the first onPostResume, so the initial screen is chosen once per
	 * activity instance and not on every resume.
	 */
	private boolean firstStart;
	/**
	 * The index last applied by showFragment, after any redirect to terms. It decides where back
	 * presses, camera results and upload results go.
	 */
	private int currFragment;
	/**
	 * Set when a call is placed or accepted, and cleared by callEnded or logout. While it is true,
	 * the contacts, profile and help tabs are ignored and the place-call tab leads to the call
	 * screen.
	 */
	protected boolean isInCall;
	/**
	 * The other party of the current call, set together with isInCall.
	 */
	private Person mPerson;
	/**
	 * Semicolon-joined addresses from the last email invite. It is saved across recreation so that
	 * the result for request 5 can record an invite for each address.
	 */
	private String emailTmp;
	/**
	 * The value of currFragment before the last switch. It is used to return from image preview,
	 * to route a finished PDF upload and to restore the screen after a rejected call.
	 */
	private int prevFragment;
	
	/**
	 * Filled once in onCreate and reused for the activity's whole lifetime, so values set on a
	 * fragment before showFragment are still there when it is shown. Slots are addressed only
	 * through the F_ constants.
	 */
	private Fragment[] fragments = new Fragment[100];
	private TabBar tabBar;
	private Button navBarLeftButton;
	private Button navBarRightButton;
	private ImageView tabBarContact, tabBarPlaceCall, tabBarProfile, tabBarHelp;
	private ImageButton navBarRightImageButton;
	private TextView navBarTitleField;
	/**
	 * Holds only the incoming-call dialog, so it can be dismissed when another call arrives, when
	 * the call ends or when the activity is destroyed.
	 */
	private AlertDialog lastAlertDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The window flags are added before super.onCreate. They keep the screen on and let an
		// incoming call show over the lock screen and wake the device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        // Every screen fragment is built up front. Slot F_MENU_TAKEPHOTO stays empty.
        fragments[F_HOME] = new HomeFragment();
        fragments[F_MENU_CONTACTS] = new ContactsFragment();
        fragments[F_MENU_PLACECALL] = new PlaceCallFragment();
        fragments[F_MENU_PROFILE] = new ProfileFragment();
        fragments[F_MENU_HELP] = new HelpFragment();
        fragments[F_TERMS] = new TermsFragment();
        fragments[F_CONTACTS_INVITE] = new ContactsInviteFragment();
        fragments[F_CONTACTS_LIST] = new ContactsListFragment();
        fragments[F_CONTACTS_SEARCH_FOTOCALL] = new SearchFotoCallFragment();
        fragments[F_FILE_NAVIGATOR] = new FileNavigatorFragment();
        fragments[F_CALL_IN_PROGRESS] = new CallInProgressFragment();
        fragments[F_IMAGE_PREVIEW] = new ImageFragment();
        
        tabBar = (TabBar)findViewById(R.id.tab_bar);
        tabBar.setOnTabClickListener(this);
        tabBarContact = (ImageView)findViewById(R.id.tab_bar_contact);
        tabBarPlaceCall = (ImageView)findViewById(R.id.tab_bar_placecall);
        tabBarProfile = (ImageView)findViewById(R.id.tab_bar_profile);
        tabBarHelp = (ImageView)findViewById(R.id.tab_bar_help);

        navBarTitleField = (TextView)findViewById(R.id.nav_bar_title);
        navBarLeftButton = (Button)findViewById(R.id.nav_bar_lbtn);
        navBarRightButton = (Button)findViewById(R.id.nav_bar_rbtn);
        navBarRightImageButton = (ImageButton)findViewById(R.id.nav_bar_rbtn_icon);
        
        // Arms the one-time choice of the first screen in onPostResume.
        firstStart = true;
        // Only emailTmp is restored. The fragment choice and the call state start fresh after
        // recreation.
        if (savedInstanceState != null) {
        	emailTmp = savedInstanceState.getString("emailTmp");
        }
    }
	
	/**
	 * Runs on every start, so a missing logged-in person at any point sends the user to
	 * LoginActivity with the logout extra. This activity is finished first so it is not left
	 * behind.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // if the user is currently NOT authenticated, kick him out and ask for login
        if (this.getApp().getPerson() == null) {
			this.finish();
            this.startActivity(new Intent().setClass(this, LoginActivity.class).putExtra("logout", true));
        }
	}
	
	/**
	 * On the first resume the screen is the profile when the launching intent carries
	 * afterRegistration, and home otherwise (showFragment may turn home into terms). Every resume
	 * then shows progress and refreshes the friends list with no follow-up action.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		if (this.firstStart) {
			this.firstStart = false;
			if (this.getIntent().getBooleanExtra("afterRegistration", false)) {
				this.showFragment(F_MENU_PROFILE);
			} else {
				this.homeButtonClicked();
			}
		}
		
		showProgress();
		retrieveFriends(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Dismisses the kept incoming-call dialog so it does not outlive the activity.
	    if (lastAlertDialog != null) {
	    	lastAlertDialog.dismiss();
	    	lastAlertDialog = null;
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Request codes: 2 is the gallery pick from addPhotoButtonClicked, 1 is the camera
		// launched by showFragment, 4 is the Twitter login and 5 is the mail chooser opened by the
		// invite handler.
		super.onActivityResult(requestCode, resultCode, data);
		
        // A picked image is uploaded straight away, whatever screen is showing.
        // processUploadImageForCall later decides which fragment receives the URL.
        if (requestCode == 2 ) {	// Take image from local photo album
            if(resultCode == RESULT_OK){  
                  Uri selectedImage = data.getData();
                  requestUploadImage(selectedImage);
             }
        } else if (requestCode == 1) {	// Take image through camera
        	// Every camera result is logged to analytics, even a cancelled one, with the result
        	// code, the build fingerprint and the current user.
        	Person person = getApp().getPersonWithRestore();
        	Map<String, String> resultParams = new HashMap<String, String>();
			resultParams.put("resultCode", String.valueOf(resultCode));
			resultParams.put("FINGERPRINT", Build.FINGERPRINT);
			resultParams.put("currentUser", person != null ? person.toString() : "null");
			FlurryAgent.logEvent("REQUEST_TAKE_PHOTO", resultParams);
        	if (resultCode == RESULT_OK) {
				final boolean hasImageCaptureBug = ApplicationUtils.hasImageCaptureBug(this.getApp());
                final Uri imageUri;
            	// On devices flagged by hasImageCaptureBug, the camera was told to write to the
            	// fixed /sdcard/tmp file, so that file is used instead of the returned intent
            	// data.
            	if (hasImageCaptureBug) {
            		imageUri = Uri.fromFile(new File("/sdcard/tmp"));
                } else {
    				imageUri = data.getData();
    				// A null URI from a device not yet flagged passes the device name to
    				// addDevice, logs it and tells the user. imageUri stays null, so
    				// requestUploadImage later does nothing with it.
    				if (imageUri == null) {
    					final String device = ApplicationUtils.getDeviceName();
    					getApp().addDevice(device);
    					Map<String, String> deviceParams = new HashMap<String, String>();
    					deviceParams.put("uri", imageUri != null ? imageUri.toString() : "null");
    					deviceParams.put("FINGERPRINT", Build.FINGERPRINT);
    					deviceParams.put("currentUser", person != null ? person.toString() : "null");
    					deviceParams.put("device", device);
    					FlurryAgent.logEvent("NEW_DEVICE_WITH_IMAGE_CAPTURE_BUG", deviceParams);
    					showMessage(R.string.IMAGE_CAPTURE_BUG);
    				}
                }
            	Map<String, String> uploadParams = new HashMap<String, String>();
            	uploadParams.put("uri", imageUri != null ? imageUri.toString() : "null");
            	uploadParams.put("FINGERPRINT", Build.FINGERPRINT);
            	uploadParams.put("currentUser", person != null ? person.toString() : "null");
            	uploadParams.put("hasImageCaptureBug", String.valueOf(hasImageCaptureBug));
            	uploadParams.put("currFragment", String.valueOf(currFragment));
            	uploadParams.put("isInCall", String.valueOf(isInCall));				
            	FlurryAgent.logEvent("REQUEST_TAKE_PHOTO_U", uploadParams);
            	
            	// The photo is uploaded only when the user is on the place-call or call screen, or
            	// is in a call. Otherwise it is not uploaded and home is shown.
            	if (currFragment == F_MENU_PLACECALL || currFragment == F_CALL_IN_PROGRESS) {
            		this.requestUploadImage(imageUri);
            	} else if (isInCall) {
            		this.requestUploadImage(imageUri);
            	} else {
            		this.showFragment(F_HOME);
            	}
            }
        } else if (requestCode == 4) {	// Login to twitter
			if (resultCode == RESULT_OK) {
				// Send twitter followers request
				final TwitterUser user = data.getParcelableExtra("twitter_user");
				getApp().setTwitterUser(user);
				loadTwitterFollowers(user);
			}
        } else if (requestCode == 5 && resultCode == RESULT_OK) {	// Send invitation e-mail
        	// Each address in emailTmp becomes its own invite request with type value 3. For
        	// example, "a@x;b@y" gives two requests.
        	for (final String email : emailTmp.split(";")) {
        		NetworkManager.requestAddInviteRequest(this.mApp.getPerson().getId(), email, 3, new HttpResponseHandler());
        	}
        }
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Pairs with the restore in onCreate.
	    outState.putString("emailTmp", emailTmp);
	}
	
	/**
	 * Called by fragments to set up the shared header. A null text hides that button as INVISIBLE,
	 * which keeps its layout space, and leaves its current listener attached. Both buttons get the
	 * blue background back, which undoes updateLeftNavigationButton, and the right icon button is
	 * always hidden.
	 */
	final public void updateNavigationBar(final String title, final String btn1Text, final String btn2Text, final OnClickListener leftCallback, final OnClickListener rightCallback) {
	    // 1. title
	    navBarTitleField.setText(title);
	    // 2. Button one
	    navBarLeftButton.setBackgroundResource(R.drawable.header_blue_btn_state);
	    navBarLeftButton.setVisibility(btn1Text != null ? View.VISIBLE : View.INVISIBLE);
	    if (btn1Text != null) {
	    	navBarLeftButton.setText(btn1Text);
	    	navBarLeftButton.setOnClickListener(leftCallback);
	    } 
	    // 3. Button two
	    navBarRightButton.setBackgroundResource(R.drawable.header_blue_btn_state);
	    navBarRightButton.setVisibility(btn2Text != null ? View.VISIBLE : View.INVISIBLE);
		if (btn2Text != null) {
			navBarRightButton.setText(btn2Text);
			navBarRightButton.setOnClickListener(rightCallback);
		}
	    // hide icon
	    navBarRightImageButton.setVisibility(View.INVISIBLE);
	}
	/**
	 * Replaces the left button's background with the given drawable and shows the button. Its text
	 * stays whatever was set last.
	 */
	final public void updateLeftNavigationButton(final int resId, final OnClickListener leftCallback) {
		navBarLeftButton.setBackgroundResource(resId);
	    navBarLeftButton.setVisibility(View.VISIBLE);
    	navBarLeftButton.setOnClickListener(leftCallback);
	}
	/**
	 * Swaps the right text button for the icon button. A later updateNavigationBar hides the icon
	 * again.
	 */
	final public void showRightNavigationImageButton(final int resId, final OnClickListener rightCallback) {
		navBarRightButton.setVisibility(View.INVISIBLE);

		navBarRightImageButton.setVisibility(View.VISIBLE);
		navBarRightImageButton.setOnClickListener(rightCallback);
		navBarRightImageButton.setImageResource(resId);
	}

	/**
	 * Returns the other party of the current or last call, not the logged-in user held by the
	 * application.
	 */
	public Person getPerson() {
		return mPerson;
	}
	@Override
	public void onClick(final View v) {
		// While in a call, the contacts, profile and help tabs are ignored and the place-call tab
		// returns to the call screen. Outside a call, place-call loads the friends list instead of
		// opening the place-call fragment. Take-photo works in both cases.
		switch(v.getId()) {
		case R.id.tab_bar_contact: if (!isInCall) { showFragment(F_MENU_CONTACTS); } break;
		case R.id.tab_bar_takephoto: showFragment(F_MENU_TAKEPHOTO); break;
		case R.id.tab_bar_placecall: if (isInCall) { showFragment(F_CALL_IN_PROGRESS); } else { contactsButtonClicked(v); } break;
		case R.id.tab_bar_profile: if (!isInCall) { showFragment(F_MENU_PROFILE); } break;
		case R.id.tab_bar_help: if (!isInCall) { showFragment(F_MENU_HELP); } break;
		}
	}
	
	public void homeButtonClicked() {
		showFragment(F_HOME);
	}
	public void helpButtonClicked() {
		showFragment(F_MENU_HELP);
	}
	public void termsButtonClicked() {
		showFragment(F_TERMS);
	}
	/**
	 * Records acceptance so that showFragment stops turning home into terms. It then goes to the
	 * profile right after registration, and home otherwise.
	 */
	public void termsAccepted() {
		mApp.acceptTerms();
		this.showFragment(mApp.isAfterRegistration() ? F_MENU_PROFILE : F_HOME);
	}
	public void backButtonClicked() {
		// Back from the contacts sub-screens goes to contacts, back from the file navigator goes
		// to the call screen or to place-call, and back from image preview goes to the call screen
		// or to prevFragment. On any other screen the press is ignored.
		if (currFragment == F_CONTACTS_INVITE || currFragment == F_CONTACTS_LIST || currFragment == F_CONTACTS_SEARCH_FOTOCALL) {
			showFragment(F_MENU_CONTACTS);
		} else if (currFragment == F_FILE_NAVIGATOR) {
			this.showFragment(isInCall ? F_CALL_IN_PROGRESS : F_MENU_PLACECALL);
		} else if (currFragment == F_IMAGE_PREVIEW) {
			this.showFragment(isInCall ? F_CALL_IN_PROGRESS : prevFragment);
		}
	}
	public void logoutButtonClicked() {
		// Same exit path that onStart uses for a missing user, after clearing the call flag and
		// logging out.
		isInCall = false;
		getApp().logout();
    	this.finish();
        this.startActivity(new Intent().setClass(this, LoginActivity.class).putExtra("logout", true));
	}
	
	public void addContactsButtonClicked(final View v) {
		this.showFragment(F_MENU_CONTACTS);
	}

	public void makePlaceCallButtonClicked(final View v) {
		// Mirrors the place-call branch of onClick.
		if (this.isInCall) {
			this.showFragment(F_CALL_IN_PROGRESS);
		} else {
			this.contactsButtonClicked(v);
		}
	}
	
	/**
	 * Clears the place-call fragment's image and PDF before showing it, so attachments chosen for
	 * an earlier callee are not carried over.
	 */
	public void openPlaceCallScreen(final Person person) {
		final PlaceCallFragment fragment = ((PlaceCallFragment)fragments[F_MENU_PLACECALL]); 
    	fragment.setPerson(person);
    	fragment.updateImage(null, null);
		fragment.setLastUploadPdfUrl(null, null);
		this.showFragment(F_MENU_PLACECALL);
	}

	public void openCallInProgressScreen(final Person person, final String imageUrl, final String pdfUrl, final Uri pdfLocalUri, final Uri imageLocalUri) {
		// When the application reports a newer version, only a message is shown and no call is
		// placed.
		if (getApp().hasNewerVersion()) {
			showDialogMessage(R.string.has_newer_version);
		} else {
	    	// The outgoing SIP call starts before the call screen is prepared. The fragment then
	    	// receives the attachments chosen on the place-call screen, and any image received
	    	// earlier is cleared.
	    	initiateOutgoingCall(person.getSipName(), person.getDisplayName());
	        
	    	isInCall = true;	// remember this to cancel call if the address book has been opened by mistake
	    	mPerson = person;
	    	// initialize CallInProgressFragment
			final CallInProgressFragment fragment = ((CallInProgressFragment)fragments[F_CALL_IN_PROGRESS]);
			fragment.setLastUploadImageUrl(imageUrl);
			fragment.setLastUploadPdfUrl(pdfUrl);
			fragment.setDeviceFile(pdfLocalUri);
			fragment.setDeviceImageFile(imageLocalUri);
			fragment.setReceivedImage(null);
			this.showFragment(F_CALL_IN_PROGRESS);
		}
	}
	
	public void contactsButtonClicked(final View v) {
    	// Fetches the user's contacts from the server, signed with the SHA-1 of the user id as
    	// text (id 42 is signed as sha1("42")), and shows them in the list fragment. This path
    	// passes true to setPersons, and search results pass false.
    	showProgress();
		NetworkManager.requestGetContacts(getApp().getPerson().getId(), ApplicationUtils.sha1(String.valueOf(getApp().getPerson().getId())), new HttpResponseHandler() {
			@Override
			public void onSuccess(final String response) {
				super.onSuccess(response);
				try {
					final Person[] contacts = NetworkManager.MAPPER.readValue(response, Person[].class);
					((ContactsListFragment)fragments[F_CONTACTS_LIST]).setPersons(contacts, true);
					showFragment(F_CONTACTS_LIST);
				} catch (IOException e) {
					// If parsing fails, a generic error is shown and the current screen stays.
					showMessage(getString(R.string.INTERNAL_ERROR));
				}
			}
		});
	}
	
	/**
	 * Builds the invite list from the device address book on the calling thread. Phone rows are
	 * read first and email rows second, and they are merged into one entry per display name.
	 */
	public void searchAddressBookButtonClicked(final View v) {
		// A TreeMap keyed by display name returns the entries in name order. It also merges every
		// row that shares a name, even rows from different contacts.
		final Map<String, InviteContact> contacts = new TreeMap<String, InviteContact>();
		
    	showProgress();
    	
        ContentResolver cr = getContentResolver();
        // Number
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                PROJECTION, 
                null, 
                null, null);
        if (cursor != null) {
            try {
                final int idxId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                final int idxName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                final int idxNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                final int idxPhoto = cursor.getColumnIndex(PHOTO_THUMBNAIL_URI);
                        
                // Rows without a number are skipped. A name that is already present gets its
                // number appended after a semicolon, so "Ann" with 111 and 222 ends with the phone
                // "111;222". The first row's contact id and photo are kept.
                while (cursor.moveToNext()) {
                    final String number = cursor.getString(idxNumber);
                    if (number == null) {
                    	continue;
                    }
                	final String contactId = cursor.getString(idxId);
                	final String name = cursor.getString(idxName);
                    final String photoUri = cursor.getString(idxPhoto);
                    final InviteContact existing = contacts.get(name);
                    if (existing == null) {
	                    final InviteContact contact = new InviteContact(contactId, name, name, number, null, photoUri, true, false);
	                    contacts.put(name, contact);
                    } else if (number != null) {
                    	existing.setPhone(existing.getPhone() != null ? existing.getPhone() + ";" + number : number);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Email
        cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
                PROJECTION, 
                null, 
                null, null);
        // The email query reuses the phone projection. A name seen only here is created with a
        // null phone.
        if (cursor != null) {
            try {
                final int idxId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                final int idxName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                final int idxEmail = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                final int idxPhoto = cursor.getColumnIndex(PHOTO_THUMBNAIL_URI);
                // An email for a name that already exists is appended after a semicolon, so one
                // entry can carry both a phone and an email. onButtonClicked then prefers the
                // email.
                while (cursor.moveToNext()) {
                    final String email = cursor.getString(idxEmail);
                    if (email == null) {
                    	continue;
                    }
                    final String contactId = cursor.getString(idxId);
					final String name = cursor.getString(idxName);
					final String photoUri = cursor.getString(idxPhoto);
        			final InviteContact existing = contacts.get(name);                    
					if (existing == null) {
						final InviteContact contact = new InviteContact(contactId, name, name, null, email, photoUri, true, false);
						contacts.put(name, contact);
					} else if (email != null) {
						existing.setEmail(existing.getEmail() != null ? existing.getEmail() + ";" + email : email);
					}
                }
            } finally {
                cursor.close();
            }
        }
		
		// open invite screen
		final ContactsInviteFragment fragment = (ContactsInviteFragment)fragments[F_CONTACTS_INVITE];
		// Values come out in name order because the map is a TreeMap.
		fragment.setContacts(contacts.values().toArray(new InviteContact[0]));
		this.showFragment(F_CONTACTS_INVITE);
	}
	
	public void facebookContactsButtonClicked(final View v) {
		// open invite screen
		final ContactsFragment fragment = (ContactsFragment)fragments[F_MENU_CONTACTS];
		// Hands the Facebook invite flow to the contacts fragment.
		fragment.inviteFacebookContactsButtonClicked();
	}
	
	public void twitterContactsButtonClicked(final View v) {
		// Uses the stored Twitter user when there is one. Otherwise it starts the login activity
		// with request code 4, and onActivityResult loads the followers when the login returns.
		if (getApp().getTwitterUser() != null) {
			loadTwitterFollowers(getApp().getTwitterUser());
		} else {
			startActivityForResult(new Intent(this, OAuthTwitterLoginActivity.class), 4);
		}
	}

	private void loadTwitterFollowers(final TwitterUser twitterUser) {
		// Fetches followers off the UI thread with the user's token and secret, passing -1 and the
		// followers count through to getFollowers. The result goes to the invite fragment together
		// with the user, and that screen is shown.
		final AsyncTask<TwitterUser, Void, TwitterSearchResult> task = new AsyncTask<TwitterUser, Void, TwitterSearchResult>() {
			@Override
			protected TwitterSearchResult doInBackground(final TwitterUser... params) {
				final TwitterUser twitterUser = params[0];
	        	return TwitterManager.getFollowers(twitterUser.getAccessToken(), twitterUser.getAccessTokenSecret(), twitterUser.getId(), -1, twitterUser.getFollowersCount());
			}
            @Override
            protected void onPostExecute(final TwitterSearchResult contacts) {
                final ContactsInviteFragment fragment = ((ContactsInviteFragment)fragments[F_CONTACTS_INVITE]);
				fragment.setContacts(twitterUser, contacts);
				showFragment(F_CONTACTS_INVITE);
            }

		};
		task.execute(twitterUser);
	}
	
	public void friendsButtonClicked(final View v) {
		this.showFragment(F_CONTACTS_SEARCH_FOTOCALL);
	}
	
	public void searchFotocallButtonClicked(final View v) {
		final SearchFotoCallFragment fragment = (SearchFotoCallFragment)fragments[F_CONTACTS_SEARCH_FOTOCALL];
    	// The search is sent only when the fragment reports valid input. Results come back through
    	// processSearchFriendsResponse.
    	if (fragment.isDataValid()) {
    		fragment.sendSearchFriendsRequest();
    	} else {
    		showMessage(getString(R.string.ENTER_SEARCH_CRITERIA));
    	}
	}
	
	public void addPhotoButtonClicked(final View v) {
		// Opens an image picker, and the chosen image returns under request code 2.
		final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
    	photoPickerIntent.setType("image/*");  
		this.startActivityForResult(photoPickerIntent, 2);
	}
	
	public void requestUploadImage(final Uri selectedImage) {
        // A null URI is ignored without any message. The file path is resolved from the content
        // URI only to check the size: anything over 10 * 1024 * 1024 = 10485760 bytes shows a
        // message and is not sent.
        if (selectedImage != null) {
        	final File file = new File(ApplicationUtils.getFilePathFromContentUri(selectedImage, getContentResolver()));
        	if (file.length() > 10 * 1024 * 1024) {	// 10mb max
        		showDialogMessage(R.string.more10mb);
        	} else {
	        	showProgress();
	        	
	            // The stream is opened and the upload started off the UI thread, and the server
	            // response is moved back to the UI thread for processUploadResponse. onPostExecute
	            // reports only a failure to open the stream, so true means the upload was started,
	            // not that it finished.
	            final AsyncTask<Uri, Void, Boolean> task = new AsyncTask<Uri, Void, Boolean>() {
	                @Override
	                protected Boolean doInBackground(final Uri... params) {
	                	try {
		                	final Uri uri = params[0];
		                	final InputStream is = getContentResolver().openInputStream(uri);
		                	NetworkManager.doFileUpload(mApp.getPerson().getId(), "image", is, new HttpResponseHandler() {
		                		@Override
		                		public void onSuccess(final String response) {
		                			super.onSuccess(response);
		                			runOnUiThread(new Runnable() {
		                				public void run() {
		                		        	processUploadResponse(response, uri);
		                				}
		                			});
		                		}
		                	});
	                	} catch (IOException e) {
	                		Log.e("Upload", "Image upload failed", e);
	                		return false;
	                	}
	                	return true;
	                }
	                @Override
	                protected void onPostExecute(final Boolean result) {
	                	if (!result) {
	                		showMessage(getString(R.string.IMAGE_UPLOAD_FAILED));
	                	}
	                }
	            };
	            task.execute(selectedImage);
        	}
        }
	}

	private void processUploadResponse(final String response, final Uri localImageUri) {
		try {
			// The body is parsed as a JSON string, and the logged-in person's getFileUrl turns it
			// into the URL used. A null or unparseable body shows the failure message.
			String url = NetworkManager.MAPPER.readValue(response, String.class);
			if (url != null) {
				url = mApp.getPerson().getFileUrl(url);
				processUploadImageForCall(url, localImageUri);
			} else {
				showMessage(getString(R.string.IMAGE_UPLOAD_FAILED));
			}
		} catch (IOException e) {
			showMessage(getString(R.string.IMAGE_UPLOAD_FAILED));
		}
	}

	private void processUploadImageForCall(final String url, final Uri imageUri) {
		// The place-call screen takes priority. Otherwise the call fragment gets the image when
		// its screen is showing or a call is active. The uploaded message appears even when
		// neither case applies.
		if (currFragment == F_MENU_PLACECALL) {
			((PlaceCallFragment)fragments[currFragment]).updateImage(url, imageUri);
		} else if (currFragment == F_CALL_IN_PROGRESS || isInCall) {
			((CallInProgressFragment)fragments[F_CALL_IN_PROGRESS]).updateImage(url, imageUri);
		}
		showMessage(getString(R.string.IMAGE_UPLOADED));
	}

	public void addPdfButtonClicked(final View v) {
		// The file navigator reports back through pdfFileUploaded, which reads prevFragment to
		// find the screen that opened it.
		this.showFragment(F_FILE_NAVIGATOR);
	}
	
	public void pdfFileUploaded(final String url, final Uri pdfFile) {
		// Routes by prevFragment, which is the screen that opened the file navigator as long as no
		// other switch happened in between. Any other value leaves the screen unchanged and the
		// URL unused.
		if (prevFragment == F_MENU_PLACECALL) {
			final PlaceCallFragment fragment = (PlaceCallFragment)fragments[F_MENU_PLACECALL]; 
	    	fragment.setLastUploadPdfUrl(url, pdfFile);	// update url
	    	showFragment(F_MENU_PLACECALL);	// go to call screen
		} else if (prevFragment == F_CALL_IN_PROGRESS) {
			final CallInProgressFragment fragment = (CallInProgressFragment)fragments[F_CALL_IN_PROGRESS];
			fragment.updatePdf(url, pdfFile);
	    	showFragment(F_CALL_IN_PROGRESS);	// go to call screen
		}
	}

	public void saveProfileChangesButtonClicked(final View v) {
		final ProfileFragment fragment = (ProfileFragment)fragments[F_MENU_PROFILE];
		// One button does two jobs. When not editing, it enters edit mode. When editing, it
		// validates the input and either sends the update or asks for the required fields.
		if (fragment.isEditing) {
			if (fragment.isDataValid()) { 
				fragment.sendUpdateProfileRequest();
			} else {
			    showMessage(getString(R.string.ENTER_REQUIRED_FIELD));
			}
		} else {
			fragment.profileEditButtonClicked();
		}
	}

	final public void processSearchFriendsResponse(final Person[] persons, final String searchCriteria) {
		// A null or empty result shows a message that includes the search criteria, and the search
		// screen stays.
		if (persons != null && persons.length > 0) {
			final ContactsListFragment fragment = (ContactsListFragment)fragments[F_CONTACTS_LIST];
			fragment.setPersons(persons, false);
			showFragment(F_CONTACTS_LIST);
		} else {
	        showMessage(getString(R.string.NO_SEARCH_RESULTS, searchCriteria));
		}
	}

	@Override
	public void onButtonClicked(final Person item) {
		showProgress();
		
		// Adds the tapped person as a friend. The request is signed with the SHA-1 of the user id
		// and the friend id joined as text, so ids 7 and 12 are signed as sha1("712").
		NetworkManager.requestAddContact(getApp().getPerson().getId(), item.getId(), ApplicationUtils.sha1(String.valueOf(getApp().getPerson().getId()) + item.getId()), new HttpResponseHandler(){
			@Override
			public void onSuccess(final String response) {
				super.onSuccess(response);
				
				showDialogMessage(getString(R.string.friend_added));
			}
			@Override
			public void onFailure(final Throwable error, final String content) {
				hideProgress();
				
				// The server's already-added text is shown as is. Any other failure goes to the
				// default handler, after hideProgress has already run.
				if (content != null && content.equals("The user is already added to your friends list.")) {
					showDialogMessage(content);
				} else {
					super.onFailure(error, content);
				}
			}
		});
	}
	
	@Override
	public void onButtonClicked(final InviteContact item) {
		// Phone-book contacts are invited by email when they have an address, with every
		// semicolon-joined address as a recipient. Otherwise they get an SMS to the phone field,
		// which may also hold several numbers joined by semicolons.
		if (item.isPhoneContact()) {
			if (item.getEmail() != null && item.getEmail().length() > 0) {
				// default E-Mail Invitation
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, item.getEmail().split(";"));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.INVITE_SUBJ));
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.EMAIL_BODY, mApp.getPerson().getDisplayName())));
				
				// remember e-mail to save later if successfully
				emailTmp = item.getEmail();
		        // Request code 5 returns to onActivityResult, which records the invites only on
		        // RESULT_OK.
		        startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 5);
			} else {
				final String smsBody = getString(R.string.SMS_BODY, getApp().getPerson().getDisplayName());
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", item.getPhone());
				smsIntent.putExtra("sms_body", smsBody);
				// When no app handles the SMS intent, a message is shown instead of letting the
				// exception escape.
				try { 
					startActivity(smsIntent);
			    } catch(android.content.ActivityNotFoundException ex) { 
			    	showMessage(R.string.error_cant_send_sms); 
			    }			
			}												
		} else if (!item.isFacebookContact()) {	// twitter
			final TwitterUser user = getApp().getTwitterUser();
			// Contacts that are neither phone-book nor Facebook get a Twitter direct message sent
			// off the UI thread. Only after it succeeds is an invite stored, with type value 1 and
			// the Twitter contact id. Facebook contacts do nothing here.
			new AsyncTask<String, Void, Boolean>() {
	            @Override
	            protected Boolean doInBackground(final String... params) {
	            	return TwitterManager.sendDirectMessage(params[0], params[1], params[2], params[3]);
	            }
	            @Override
	            protected void onPostExecute(final Boolean result) {
	            	if (result) {
	        			showDialogMessage(getString(R.string.request_sent));
	        	        NetworkManager.requestAddInviteRequest(mApp.getPerson().getId(), item.getContactId(), 1, new HttpResponseHandler());
	            	} else {
	        			showDialogMessage(getString(R.string.twitter_request_failed));	            		
	            	}
	            }
			}.execute(user.getAccessToken(), user.getAccessTokenSecret(), item.getContactId(), getString(R.string.TWITTER_BODY, user.getName()));
		}									
	}
	
	void showFragment(final int fnew) {
		// This is the central screen switch. Take-photo starts the camera with request code 1 and
		// changes no state. Any other index is swapped in unless the activity is stopped, and
		// prevFragment, currFragment and the tab highlight are updated in every case.
		this.hideProgress();
		
		// check for EULA
		int fragment = fnew;
		// The redirect to terms happens before the bookkeeping, so currFragment records F_TERMS
		// rather than home.
		if (fragment == F_HOME) {
			String terms = getApp().getTermsAccepted();
			if (terms == null) {
				fragment = F_TERMS;
			}
		}
		
		if (fragment == F_MENU_TAKEPHOTO) {
	    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	// Flagged devices get an explicit output file at /sdcard/tmp, which onActivityResult
	    	// then reads back.
	    	if (ApplicationUtils.hasImageCaptureBug(this.getApp())) {
	    		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/tmp")));
	    	}
	        startActivityForResult(takePictureIntent, 1);
		} else {
			if (!stopped) {	// do not do fragment transaction if activity is stopped or destroyed or something... (resuming should work)
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
			    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			    transaction.replace(R.id.fragment_container, fragments[fragment]);
			    transaction.commit();
			}

		    // Recorded even when the transaction was skipped.
		    prevFragment = currFragment;
		    currFragment = fragment;
			// Only the four tab screens and home change the highlight, and home clears all four.
			// Sub-screens such as terms, invite, file navigator or preview leave the last tab
			// selected.
			if (fragment == F_MENU_CONTACTS) {
				tabBarContact.setSelected(true);
				tabBarPlaceCall.setSelected(false);
				tabBarProfile.setSelected(false);
				tabBarHelp.setSelected(false);
			} else if (fragment == F_MENU_PLACECALL || fragment == F_CALL_IN_PROGRESS) {
				tabBarPlaceCall.setSelected(true);
				tabBarContact.setSelected(false);
				tabBarProfile.setSelected(false);
				tabBarHelp.setSelected(false);
			} else if (fragment == F_MENU_PROFILE) {
				tabBarProfile.setSelected(true);
				tabBarContact.setSelected(false);
				tabBarPlaceCall.setSelected(false);
				tabBarHelp.setSelected(false);
			} else if (fragment == F_MENU_HELP) {
				tabBarHelp.setSelected(true);
				tabBarContact.setSelected(false);
				tabBarPlaceCall.setSelected(false);
				tabBarProfile.setSelected(false);
			} else if (fragment == F_HOME) {
				tabBarContact.setSelected(false);
				tabBarPlaceCall.setSelected(false);
				tabBarProfile.setSelected(false);
				tabBarHelp.setSelected(false);
			}
		}
	}

	@Override
    public void initiateIncomingCall(final String username, final String displayName) {
        // Looks the caller up by SIP name in the cached friends. On a miss the friends list is
        // fetched once and the lookup is retried. A caller still unknown after that gets only a
        // message, with no accept or reject dialog.
        final Person person = getApp().getFriendBySipName(username);
        if (person != null) {
        	this.showIncomingCallDialog(person);
        } else {
        	this.retrieveFriends(new Runnable() {
				@Override
				public void run() {
					final Person person2 = getApp().getFriendBySipName(username);
					if (person2 != null) {
						showIncomingCallDialog(person2);
					} else {
						showDialogMessage("Can't determine caller name...");
					}
				}
			});
        }
    }

	@Override
	public void acceptIncomingCall(final Person caller) {
    	// A null caller is rejected. Otherwise the call state is set and the call fragment is
    	// cleared of any attachments and received image left from an earlier call.
    	if (caller == null) {
    		this.rejectIncomingCall();
    	} else {
	    	isInCall = true;	// remember this to cancel call if the address book has been opened by mistake
	    	mPerson = caller;
	    	// initialize CallInProgressFragment
			final CallInProgressFragment fragment = ((CallInProgressFragment)fragments[F_CALL_IN_PROGRESS]);
			fragment.setLastUploadImageUrl(null);
			fragment.setLastUploadPdfUrl(null);
			fragment.setReceivedImage(null);
			fragment.setDeviceFile(null);
			fragment.setDeviceImageFile(null);
			this.showFragment(F_CALL_IN_PROGRESS);
    	}
	}

	@Override
	public void rejectIncomingCall() {
		// do some additional logic to avoid switching to call in progress.
		this.showFragment(prevFragment > F_HOME && prevFragment != F_CALL_IN_PROGRESS ? prevFragment : F_HOME);
	}

	@Override
	public void outgoingCallConnected() {
		// Both connected callbacks start the call on the same fragment. The screen was already
		// shown when the call was placed or accepted.
		CallInProgressFragment fragment = (CallInProgressFragment)fragments[F_CALL_IN_PROGRESS];
		fragment.startCall();
	}

	@Override
	public void incomingCallConnected() {
		((CallInProgressFragment)fragments[F_CALL_IN_PROGRESS]).startCall();
	}

	@Override
	public void callEnded() {
	    // The incoming-call dialog is dismissed even while the activity is finishing. The call
	    // flag and the screen are reset only when it is not finishing.
	    if (lastAlertDialog != null) {
	    	lastAlertDialog.dismiss();
	    	lastAlertDialog = null;
	    }
	    if (!isFinishing()) {
			isInCall = false;
			this.showFragment(F_HOME);
	    }
	}

	@Override
	public void messageReceived(final String username, final String message) {
		// Only messages prefixed with img: or pdf: are handled, and the four-character prefix is
		// cut off, so "img:abc" gives the url "abc". Other messages are ignored. An unknown sender
		// triggers one friends refetch, after which a sender who is still unknown is ignored.
		if (!isFinishing() && (message.startsWith("img:") || message.startsWith("pdf:"))) {
			final boolean isImage = message.startsWith("img:");
        	final String url = message.substring(4);
        	final Person person = getApp().getFriendBySipName(username);
        	if (person != null) {
        		fileReceivedWrap(person, url, isImage);
        	} else {
            	this.retrieveFriends(new Runnable() {
    				@Override
    				public void run() {
    					final Person person2 = getApp().getFriendBySipName(username);
    					if (person2 != null) {
    						fileReceivedWrap(person2, url, isImage);
    					}
    				}
    			});
        	}
		}
	}

	public void openImagePreview(final Person person, final String url) {
		// Sets the URL and person on the reused preview fragment before showing it. Back from the
		// preview goes to the call screen or to prevFragment.
		final ImageFragment fragment = (ImageFragment)fragments[F_IMAGE_PREVIEW]; 
    	fragment.setImageUrl(url);
    	fragment.setPerson(person);
    	showFragment(F_IMAGE_PREVIEW);
	}
	public void fileReceivedWrap(final Person person, final String url, final boolean isImage) {
    	// Received images are offered for preview. Yes shows the image in the call fragment and
    	// updates the preview fragment, without saving it. PDFs go to fileReceived, which offers
    	// to save them.
    	if (isImage) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(getString(R.string.incomingImagePreview, person.getDisplayName()));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					final CallInProgressFragment fragment = (CallInProgressFragment)fragments[F_CALL_IN_PROGRESS]; 
					fragment.showReceivedImage(url);
					final ImageFragment ifragment = (ImageFragment)fragments[F_IMAGE_PREVIEW];
					ifragment.updateImage(url);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// cancel
				}
			});
			builder.create().show();
    	} else {
    		this.fileReceived(person, url, isImage);
    	}
	}
	
	public void fileReceived(final Person person, final String url, final boolean isImage) {
		// show confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		// Asks before downloading, with the message text chosen by file type. Yes starts
		// saveFileToDevice.
		builder.setMessage(getString(isImage ? R.string.incomingFileImage : R.string.incomingFilePdf, person.getDisplayName()));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				saveFileToDevice(person, url, isImage);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// cancel
			}
		});
		builder.create().show();
	}

	private void saveFileToDevice(final Person person, final String url, final boolean isImage) {
		// calculate local file name
		final Calendar c = Calendar.getInstance();
		// Builds first_last_ followed by the unpadded year, month index and day, then _N and the
		// extension. A null last name leaves an empty part. Because the parts are joined without
		// padding, month index 1 with day 12 and month index 11 with day 2 both give 112 after the
		// year, and the N counter keeps such names apart.
		final String deviceFileName = person.getFirstName() + "_" + (person.getLastName() != null ? person.getLastName() : "") + "_" + c.get(Calendar.YEAR) + c.get(Calendar.MONTH) + c.get(Calendar.DAY_OF_MONTH) + "_";
		final File dir = isImage ? FotoCallApplication.getPicturesStorageDir() : FotoCallApplication.getDownloadsStorageDir();
		int index = 1;
		File deviceFile = new File(dir, deviceFileName + index + (isImage ? ".png" : ".pdf"));
		// Tries N = 1, 2, 3 and so on until no file with that name exists in the pictures or
		// downloads directory.
		while (deviceFile.exists()) {
			index ++;
			deviceFile = new File(dir, deviceFileName + index + (isImage ? ".png" : ".pdf"));
		}
		
		// download the file off the UI thread
		final File savedFile = deviceFile;
		// The download runs in the background. On success an image is passed to the media scanner
		// and confirmed, and a PDF is opened through a chooser with FLAG_ACTIVITY_NO_HISTORY. A
		// missing PDF viewer or a failed save shows a message.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final Void... params) {
				return ApplicationUtils.saveFileToDevice(url, savedFile);
			}
			@Override
			protected void onPostExecute(final Boolean saved) {
				if (saved) {
					if (isImage) {
						// notify Gallery?
						MediaScannerConnection.scanFile(MainActivity.this, new String[] { savedFile.getPath() }, null, null);
						showDialogMessage(R.string.fileSaved);
					} else {
						final Intent target = new Intent(Intent.ACTION_VIEW);
				        target.setDataAndType(Uri.fromFile(savedFile), "application/pdf");
				        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				        
				        final Intent intent = Intent.createChooser(target, "Open File");
				        try {
				            startActivity(intent);
				        } catch (final ActivityNotFoundException e) {
				            showMessage(R.string.noPdfViewApp);
				        }
					}
				} else {
					showMessage(R.string.fileSaveFailure);
				}
			}
		}.execute();
	}

	private void showIncomingCallDialog(final Person person) {
		// Skipped while the activity is finishing. Any earlier incoming-call dialog is dismissed
		// before the new one is stored, so at most one is tracked, and callEnded and onDestroy
		// dismiss that one.
		if (!isFinishing()) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(getString(R.string.incomingCall, person.getDisplayName()));
			builder.setPositiveButton(R.string.answerCall, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					acceptIncomingCall(person);
				}
			});
			builder.setNegativeButton(R.string.rejectCall, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					rejectIncomingCall();
				}
			});

		    if (lastAlertDialog != null) {
		    	lastAlertDialog.dismiss();
		    	lastAlertDialog = null;
		    }
		    
		    lastAlertDialog = builder.create();
		    lastAlertDialog.show();
		}
    }

	private void retrieveFriends(final Runnable runnable) {
    	// Runs only when a logged-in person exists or can be restored. On success it replaces the
    	// friends cache used by the caller and sender lookups, then posts the optional runnable to
    	// mHandler. If parsing fails, the runnable never runs.
    	if (getApp().getPersonWithRestore() != null) {
			NetworkManager.requestGetContacts(getApp().getPerson().getId(), ApplicationUtils.sha1(String.valueOf(getApp().getPerson().getId())), new HttpResponseHandler() {
				@Override
				public void onSuccess(final String response) {
					super.onSuccess(response);
					try {
						final Person[] friends = NetworkManager.MAPPER.readValue(response, Person[].class);
						getApp().setFriends(friends);
						if (runnable != null) {
							mHandler.post(runnable);
						}
					} catch (IOException e) {
						showMessage(getString(R.string.INTERNAL_ERROR));
					}
				}
			});
    	}
	}
}
