/*
 * Drives LinphoneMainActivity under Robolectric through the terms, home, tab bar, help, profile
 * editing and photo upload. Each test starts the activity through open, which signs in and creates
 * the Linphone service first, or through signedInMain. A click that changes screen commits its
 * fragment on the main looper, so the test calls screen() before it looks at the new fragment or
 * its views. onServer and photoCentre check what happened outside the activity: the account as the
 * server returns it, and the pixels actually drawn.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.app;
import static com.belbevik.TestSupport.befriend;
import static com.belbevik.TestSupport.newPerson;
import static com.belbevik.TestSupport.post;
import static com.belbevik.TestSupport.signedInMain;
import static com.belbevik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.activity.fragment.CallInProgressFragment;
import com.belbevik.activity.fragment.ContactsFragment;
import com.belbevik.activity.fragment.ContactsListFragment;
import com.belbevik.activity.fragment.HelpFragment;
import com.belbevik.activity.fragment.HomeFragment;
import com.belbevik.activity.fragment.ProfileFragment;
import com.belbevik.activity.fragment.TermsFragment;
import com.belbevik.dto.Person;
import com.belbevik.manager.ApplicationUtils;
import com.belbevik.manager.NetworkManager;
import com.belbevik.view.EditablePhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {

	/**
	 * JUnit builds a new test object for every test method, so each test gets its own Ann from
	 * newPerson.
	 */
	private final Person me = newPerson("Ann");
	private LinphoneMainActivity a;

	/** Signed in, terms not accepted yet. */
	private void open(boolean afterRegistration) {
		// The flag decides where accepting the terms leads: Home when false, the profile when
		// true, as the first two tests check.
		app().login(me, null, null, afterRegistration);
		// Created before the activity, so its onCreate has already started a fresh LinphoneManager
		// and registered the service as call listener.
		Robolectric.buildService(LinphoneService.class).create();
		a = Robolectric.buildActivity(LinphoneMainActivity.class).setup().visible().get();
	}

	private Fragment screen() {
		// Runs the work queued on the main looper, including fragment transactions from the last
		// click; without it the previous screen can still be returned.
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private TextView view(int id) {
		return a.findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	private Person onServer() throws Exception {
		// Signs in again over the network with the hashed test password and maps the JSON reply to
		// a Person, so assertions see what the server stored.
		return NetworkManager.MAPPER.readValue(post("login", "username", me.getEmail(), "password", ApplicationUtils.sha1("secret1")), Person.class);
	}

	/** The colour drawn at the middle of the photo. */
	private int photoCentre() {
		View v = a.findViewById(R.id.photoField);
		// Renders the view into an offscreen bitmap of its own size; the view must be laid out,
		// since createBitmap rejects a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}

	@Test
	public void theTermsComeFirstAndAcceptingOpensHome() {
		open(false);
		assertTrue(screen() instanceof TermsFragment);
		assertEquals(a.getString(R.string.terms), text(R.id.nav_bar_title));
		assertNull(app().getTermsAccepted());
		click(R.id.acceptButton);
		assertTrue(screen() instanceof HomeFragment);
		assertNotNull(app().getTermsAccepted());
	}

	@Test
	public void rightAfterRegistrationAcceptingOpensTheProfile() {
		open(true);
		assertTrue(screen() instanceof TermsFragment);
		click(R.id.acceptButton);
		assertTrue(screen() instanceof ProfileFragment);
	}

	@Test
	public void homeShowsTheNameAndThePlaceholderAndSignsOut() {
		a = signedInMain(me).get();
		assertTrue(screen() instanceof HomeFragment);
		assertEquals("Ann Tester", text(R.id.nav_bar_title));
		// With no photo set, the view draws its opaque grey placeholder.
		assertEquals(0xFF9E9E9E, photoCentre());
		// an image set after the first draw is drawn in its place
		Bitmap blue = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		((EditablePhoto) a.findViewById(R.id.photoField)).setImage(blue);
		assertTrue(a.findViewById(R.id.photoField).isDirty());
		assertEquals(Color.BLUE, photoCentre());
		// On Home the right nav bar button signs out: the person is cleared, the activity finishes
		// and LoginActivity is started.
		click(R.id.nav_bar_rbtn);
		assertNull(app().getPerson());
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTabsSwitchScreensAndDuringACallOnlyTheCallIsOpen() {
		Person bob = newPerson("Bob");
		befriend(me, bob);
		a = signedInMain(me).get();
		// tabs and screens are parallel arrays: tab i must open screens[i] and be the only
		// selected tab.
		int[] tabs = { R.id.tab_bar_contact, R.id.tab_bar_profile, R.id.tab_bar_help };
		Class<?>[] screens = { ContactsFragment.class, ProfileFragment.class, HelpFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			click(tabs[i]);
			assertTrue(screens[i].isInstance(screen()));
			for (int tab : tabs) {
				assertEquals(tab == tabs[i], a.findViewById(tab).isSelected());
			}
		}
		click(R.id.tab_bar_placecall);
		// The friends list may arrive later, so it is polled instead of asserted once.
		waitFor("friends list", () -> screen() instanceof ContactsListFragment);

		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(LinphoneMainActivity.class);
		// Bob's call rings synchronously: the service sets INCOMING_CALL, sends its broadcast and
		// starts this activity, which must show the answer dialog.
		LinphoneManager.getInstance().incomingCallFrom(bob.getSipName(), bob.getDisplayName());
		waitFor("answer dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(screen() instanceof CallInProgressFragment);
		for (int tab : new int[] { R.id.tab_bar_contact, R.id.tab_bar_profile, R.id.tab_bar_help, R.id.tab_bar_placecall }) {
			click(tab);
			assertTrue(screen() instanceof CallInProgressFragment);
		}
	}

	@Test
	public void helpLeadsHomeAndToTheTerms() {
		a = signedInMain(me).get();
		click(R.id.tab_bar_help);
		assertTrue(screen() instanceof HelpFragment);
		assertEquals(a.getString(R.string.help), text(R.id.nav_bar_title));
		assertTrue(text(R.id.help_fgt_textview).startsWith("FotoCall\nCall your friends"));
		click(R.id.nav_bar_lbtn);
		assertTrue(screen() instanceof HomeFragment);
		click(R.id.tab_bar_help);
		// Called only for its idle, so the help screen is committed before its right nav button is
		// clicked.
		screen();
		click(R.id.nav_bar_rbtn);
		assertTrue(screen() instanceof TermsFragment);
	}

	@Test
	public void theProfileIsEditedThenRestoredRefusedOrSaved() throws Exception {
		a = signedInMain(me).get();
		click(R.id.tab_bar_profile);
		screen();
		TextView first = view(R.id.firstNameField), last = view(R.id.lastNameField), email = view(R.id.emailField);
		assertEquals("Ann Tester " + me.getEmail(), first.getText() + " " + last.getText() + " " + email.getText());
		assertFalse(first.isEnabled());
		// The first save press only enters edit mode: names and repeat become editable, email
		// stays locked and the button reads save.
		click(R.id.saveButton);
		assertTrue(first.isEnabled() && view(R.id.repeatField).isEnabled());
		assertFalse(email.isEnabled());
		assertEquals(a.getString(R.string.save), text(R.id.saveButton));
		first.setText("Zed");
		// The left nav button cancels editing: the typed name is dropped and the stored one
		// restored.
		click(R.id.nav_bar_lbtn);
		assertEquals("Ann", first.getText().toString());
		assertFalse(first.isEnabled());

		click(R.id.saveButton);
		first.setText("");
		// An empty first name is refused with a toast, and edit mode stays on.
		click(R.id.saveButton);
		assertEquals(a.getString(R.string.ENTER_REQUIRED_FIELD), ShadowToast.getTextOfLatestToast());
		assertTrue(first.isEnabled());
		first.setText("Anna");
		last.setText("Berg");
		view(R.id.passwordField).setText("anna.fb");
		view(R.id.repeatField).setText("annatw");
		click(R.id.saveButton);
		// Saving goes over the network, so the test waits for the PROFILE_UPDATED toast.
		waitFor("saved", () -> a.getString(R.string.PROFILE_UPDATED).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(first.isEnabled());
		assertEquals("Anna", first.getText().toString());
		Person p = onServer();
		assertEquals("Anna Berg anna.fb annatw", p.getFirstName() + " " + p.getLastName() + " " + p.getFacebookName() + " " + p.getTwitterName());
	}

	@Test
	public void tappingThePhotoUploadsAPickedImageAsTheProfilePhoto() throws Exception {
		a = signedInMain(me).get();
		click(R.id.tab_bar_profile);
		screen();
		click(R.id.photoField);
		// Tapping the photo starts an ACTION_PICK for a result; the recorded intent is needed to
		// send the result back.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File f = new File(a.getCacheDir(), "red.png");
		Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the picker's answer with the file's Uri as data, as a gallery app would.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The upload is asynchronous; a photo id above zero shows the server has assigned one.
		waitFor("new photo", () -> app().getPerson().getPhotoId() > 0);
		assertEquals(app().getPerson().getPhotoId(), onServer().getPhotoId());

		click(R.id.nav_bar_lbtn);
		assertTrue(screen() instanceof HomeFragment);
		// Checked with margins rather than equality with Color.RED: any strongly red centre
		// passes.
		waitFor("photo shown", () -> Color.red(photoCentre()) > 200 && Color.green(photoCentre()) < 50);
	}
}
