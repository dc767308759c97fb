/*
 * Robolectric tests for the contacts tab: searching for a person and adding them as a friend,
 * listing friends on the place-call tab, and inviting people from the device address book by
 * e-mail or SMS. Tests sign in through TestSupport and check results on screen and by posting to
 * the server's contacts and invites endpoints. AddressBook answers the app's contacts queries with
 * fixed rows. The static helpers click, list and dialogSays wait for views or look through
 * dialogs, and FacebookTest uses them as well.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.dto.InviteContact;
import com.belbevik.dto.Person;
import com.belbevik.manager.ApplicationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Test
	public void searchAndAddFriend() {
		Person me = newPerson("Sam");
		// The surname is made unique so the search finds only the person registered here, which is
		// why exactly one row is expected.
		String last = unique("Zed");
		Person other = register("Kim", last, unique("kim") + "@example.com", "secret1");
		LinphoneMainActivity main = signedInMain(me).get();
		main.onClick(main.findViewById(R.id.tab_bar_contact));
		click(main, R.id.friendsButton);
		click(main, R.id.searchButton);
		// An empty search field gives the enter-criteria toast at once, with no wait.
		assertEquals(main.getString(R.string.ENTER_SEARCH_CRITERIA), ShadowToast.getTextOfLatestToast());

		EditText field = main.findViewById(R.id.searchField);
		String nobody = unique("nobody");
		field.setText(nobody);
		click(main, R.id.searchButton);
		// The no-results toast includes the searched text, so the expected string is formatted
		// with it.
		waitFor("no results", () -> main.getString(R.string.NO_SEARCH_RESULTS, nobody).equals(ShadowToast.getTextOfLatestToast()));

		field.setText(last);
		click(main, R.id.searchButton);
		ListView list = list(main);
		assertEquals(1, list.getCount());
		assertEquals("Kim " + last, ((TextView) list.getChildAt(0).findViewById(R.id.titleField)).getText().toString());
		list.getChildAt(0).findViewById(R.id.addButton).performClick();
		waitFor("added", () -> dialogSays(main.getString(R.string.friend_added)));
		// The server's contacts list, read with the user's id and the SHA-1 of that id, now
		// includes the added person.
		assertTrue(post("contacts", "id", "" + me.getId(), "hash", ApplicationUtils.sha1("" + me.getId())).contains(last));

		// Adding the same row a second time is refused with a literal message, not a string
		// resource.
		list.getChildAt(0).findViewById(R.id.addButton).performClick();
		waitFor("refused", () -> dialogSays("The user is already added to your friends list."));
	}

	@Test
	public void placeCallTabListsFriends() {
		Person me = newPerson("Ada");
		Person friend = newPerson("Bea");
		befriend(me, friend);
		LinphoneMainActivity main = signedInMain(me).get();
		main.onClick(main.findViewById(R.id.tab_bar_placecall));
		ListView list = list(main);
		assertEquals(1, list.getCount());
		// Friends on the place-call tab show no add button; it is INVISIBLE, so it still takes up
		// its space.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.addButton).getVisibility());
		shadowOf(list).performItemClick(0);
		// The place-call button existing means the place-call screen is up; the name field must
		// then hold the friend.
		waitFor("place call", () -> main.findViewById(R.id.placeCallButton) != null);
		assertEquals(friend.getDisplayName(), ((TextView) main.findViewById(R.id.nameField)).getText().toString());
	}

	@Test
	public void addressBookInvites() {
		// Registers AddressBook under the com.android.contacts authority so the app's address-book
		// queries get its rows.
		Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
		Person me = newPerson("Eve");
		ActivityController<LinphoneMainActivity> screen = signedInMain(me);
		LinphoneMainActivity main = screen.get();
		main.onClick(main.findViewById(R.id.tab_bar_contact));
		click(main, R.id.addressBookButton);
		ListView list = list(main);
		// Five rows become three contacts: the two phone rows of contact 1 are joined with a
		// semicolon in query order and its e-mail joins the same entry, while the third contact
		// has only an e-mail.
		assertEquals(3, list.getCount());
		InviteContact ann = (InviteContact) list.getItemAtPosition(0);
		assertEquals("Ann Lee", ann.getDisplayName());
		assertEquals("555-01;555-02", ann.getPhone());
		assertEquals("ann@example.com", ann.getEmail());
		assertEquals("Bob Roe", ((InviteContact) list.getItemAtPosition(1)).getDisplayName());
		assertEquals("cid@example.com", ((InviteContact) list.getItemAtPosition(2)).getEmail());

		// e-mail first where there is one; recorded once the mail app returns, not when cancelled
		list.getChildAt(0).findViewById(R.id.addButton).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The cancelled result comes first and must record nothing; the exact list compared below
		// shows the OK result added a single entry.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
		waitFor("invite recorded", () -> post("invites/list", "id", "" + me.getId()).contains("ann@example.com"));
		assertEquals("[{\"contact\":\"ann@example.com\",\"type\":3}]", post("invites/list", "id", "" + me.getId()));

		// the screen recreated while the mail app is open still records it
		list.getChildAt(2).findViewById(R.id.addButton).performClick();
		chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		// recreate builds a new activity instance, and the result goes to that instance rather
		// than to main.
		shadowOf(screen.recreate().get()).receiveResult(chooser, Activity.RESULT_OK, null);
		waitFor("second invite", () -> post("invites/list", "id", "" + me.getId()).contains("cid@example.com"));

		// phone only: an SMS, which no app here takes
		shadowOf(main.getApplication()).checkActivities(true);
		list.getChildAt(1).findViewById(R.id.addButton).performClick();
		assertEquals(main.getString(R.string.error_cant_send_sms), ShadowToast.getTextOfLatestToast());
	}

	public static class AddressBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone and e-mail queries both get the same columns; a path ending in phones returns
			// the phone rows and any other path returns the e-mail rows, with contact 1 in both so
			// the merge is tested.
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "display_name", "data1", "photo_thumb_uri" });
			if (uri.getPath().endsWith("phones")) {
				c.addRow(new Object[] { "1", "Ann Lee", "555-01", null });
				c.addRow(new Object[] { "2", "Bob Roe", "555-03", null });
				c.addRow(new Object[] { "1", "Ann Lee", "555-02", null });
			} else {
				c.addRow(new Object[] { "3", "Cid Fox", "cid@example.com", null });
				c.addRow(new Object[] { "1", "Ann Lee", "ann@example.com", null });
			}
			return c;
		}
		/**
		 * onCreate returns true so the provider counts as loaded; the write and type methods do
		 * nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Waits for the view to exist first, because the screen that holds it may still be loading.
	 */
	static void click(Activity a, int id) {
		waitFor("view " + id, () -> a.findViewById(id) != null);
		a.findViewById(id).performClick();
	}

	/**
	 * Returns the list only once it has at least one child row, so callers can use getChildAt(0)
	 * right away.
	 */
	static ListView list(Activity a) {
		waitFor("list", () -> a.findViewById(R.id.listView) != null && ((ListView) a.findViewById(R.id.listView)).getChildCount() > 0);
		return a.findViewById(R.id.listView);
	}

	/**
	 * Unlike CallTest's shown, this counts only dialogs that are still showing.
	 */
	static boolean dialogSays(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}
}
