/*
 * Drives attachments end to end on a signed-in main screen: uploading an album photo, camera
 * photos and PDFs from the place-call screen, sending them over the friend's chat once the call
 * connects, and previewing, saving and opening files the friend sends. setUp registers two fresh
 * accounts, makes the second a friend of the first, signs in the first and opens the place-call
 * screen for the friend, so every test starts there. The helpers work through Robolectric shadows:
 * answer feeds a result to the last started picker or camera, yes checks and accepts the latest
 * dialog, and sent reads the chat history. current idles the main looper first, so each step sees
 * the UI after pending work.
 */
package com.belbevik.activity;

import static com.belbevik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.FotoCallApplication;
import com.belbevik.R;
import com.belbevik.activity.fragment.HomeFragment;
import com.belbevik.activity.fragment.ImageFragment;
import com.belbevik.activity.fragment.PlaceCallFragment;
import com.belbevik.dto.Person;
import com.belbevik.manager.NetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
	private Person friend;
	private LinphoneMainActivity a;

	@Before
	public void setUp() {
		Person me = newPerson("Ann");
		friend = newPerson("Bob");
		befriend(me, friend);
		a = signedInMain(me).get();
		a.openPlaceCallScreen(friend);
	}

	@Test
	public void albumPhotoIsUploadedAndShown() throws Exception {
		// Taken before the picker, so the waits below read this same fragment instance.
		PlaceCallFragment f = (PlaceCallFragment) current();
		a.addPhotoButtonClicked(null);
		// addPhotoButtonClicked starts request 2, while the camera in takePhoto uses 1; the file
		// holds the text "photo".
		answer(2, Uri.fromFile(write(a.getCacheDir(), "p.jpg", "photo")));
		waitFor("upload", () -> f.getLastUploadImageUrl() != null);
		// The uploaded URL must serve back exactly the bytes written.
		assertEquals("photo", get(f.getLastUploadImageUrl()));
		assertEquals(a.getString(R.string.IMAGE_UPLOADED), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageField).getVisibility());

		File big = new File(a.getCacheDir(), "big.jpg");
		try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
			// One byte over 10*1024*1024, 10485761 bytes; setLength makes the file without writing
			// data, and the screen must refuse it with the more10mb message instead of uploading.
			r.setLength(10 * 1024 * 1024 + 1);
		}
		a.addPhotoButtonClicked(null);
		answer(2, Uri.fromFile(big));
		assertEquals(a.getString(R.string.more10mb), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void attachmentsGoWithTheCall() throws Exception {
		// Three files in the shared downloads dir; only the two PDFs, with either extension case,
		// may be listed.
		File downloads = FotoCallApplication.getDownloadsStorageDir();
		write(downloads, "a.pdf", "pdf-a");
		write(downloads, "B.PDF", "pdf-b");
		write(downloads, "notes.txt", "text");
		PlaceCallFragment f = (PlaceCallFragment) current();
		attachPdf("a.pdf");
		// Picking a PDF returns to the same place-call fragment instance.
		assertSame(f, current());
		assertEquals("pdf-a", get(f.getLastUploadPdfUrl()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pdfIcon).getVisibility());
		takePhoto("camera1");
		waitFor("photo", () -> f.getLastUploadImageUrl() != null);
		assertEquals("camera1", get(f.getLastUploadImageUrl()));

		// Starts the outgoing call; attachments made before it wait until it connects.
		a.findViewById(R.id.placeCallButton).performClick();
		LinphoneCall call = LinphoneManager.getInstance().getOutgoingCall();
		Fragment callScreen = current();
		// a photo taken while it rings replaces the first one and waits for the answer
		takePhoto("camera2");
		// takePhoto reset the toast, so this waits for this upload's toast, not an earlier one.
		waitFor("photo while ringing", () -> a.getString(R.string.IMAGE_UPLOADED).equals(ShadowToast.getTextOfLatestToast()));
		// Nothing goes over the chat while the call only rings.
		assertEquals(0, sent().size());
		// Connecting the call sends the waiting attachments.
		LinphoneManager.getInstance().changeCallState(call, LinphoneCall.State.Connected, null);
		idle();
		assertEquals(2, sent().size());
		// Photo first, then PDF; each text is a four-character prefix ("img:" or "pdf:") plus the
		// URL, so substring(4) leaves the URL.
		assertEquals("pdf:" + f.getLastUploadPdfUrl(), sent().get(1));
		// The second photo replaced the first, so camera2 is what went out.
		assertEquals("camera2", get(sent().get(0).substring(4)));

		// attached during the call: sent at once, and back on the call screen
		attachPdf("B.PDF");
		assertSame(callScreen, current());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pdfIcon).getVisibility());
		// Sent at once as the third message, index 2.
		assertEquals("pdf-b", get(sent().get(2).substring(4)));
	}

	@Test
	public void receivedImageIsPreviewedAndSaved() throws Exception {
		call();
		// Uploaded from the friend's account as the form body "data=from-bob", which is what the
		// saved file must hold later.
		String url = upload("image");
		LinphoneManager.getInstance().messageFrom(friend.getSipName(), "img:" + url);
		// The first dialog offers a preview; accepting shows the received-image field.
		yes(R.string.incomingImagePreview);
		View received = a.findViewById(R.id.receivedImageField);
		assertEquals(View.VISIBLE, received.getVisibility());
		received.performClick();
		assertTrue(current() instanceof ImageFragment);
		// The right navigation button on the image screen starts the save.
		a.findViewById(R.id.nav_bar_rbtn).performClick();
		// the download runs off the UI thread
		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is collected instead of run, which proves the download goes to a
		// background executor; running it by hand then keeps the checks synchronous.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		yes(R.string.incomingFileImage);
		// Exactly one task: the download.
		assertEquals(1, background.size());
		background.get(0).run();
		// Lets the task's result reach the main thread and show the saved dialog.
		idle();
		assertEquals(a.getString(R.string.fileSaved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		File[] saved = FotoCallApplication.getPicturesStorageDir().listFiles();
		// Exactly one file was saved to the pictures dir.
		assertEquals(1, saved.length);
		assertEquals("data=from-bob", Files.readString(saved[0].toPath()));
	}

	@Test
	public void receivedPdfIsSavedAndOpened() throws Exception {
		call();
		String url = upload("pdf");
		LinphoneManager.getInstance().messageFrom(friend.getSipName(), "pdf:" + url);
		yes(R.string.incomingFilePdf);
		// Saving runs off the main thread, so the test waits until the viewer intent is started.
		waitFor("saved", () -> shadowOf(a).peekNextStartedActivity() != null);
		// The started intent is a chooser; the view intent sits in its EXTRA_INTENT.
		Intent open = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", open.getType());
		File saved = new File(open.getData().getPath());
		assertEquals(FotoCallApplication.getDownloadsStorageDir(), saved.getParentFile());
		assertEquals("data=from-bob", Files.readString(saved.toPath()));

		// checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
		// second PDF takes the no-viewer path.
		shadowOf(a.getApplication()).checkActivities(true);
		LinphoneManager.getInstance().messageFrom(friend.getSipName(), "pdf:" + url);
		yes(R.string.incomingFilePdf);
		waitFor("no viewer", () -> a.getString(R.string.noPdfViewApp).equals(ShadowToast.getTextOfLatestToast()));

		// The call screen still works afterwards: speaker toggles on, and hanging up returns home.
		View speaker = a.findViewById(R.id.speakerButton);
		speaker.performClick();
		assertTrue(speaker.isSelected());
		a.findViewById(R.id.hangUpButton).performClick();
		assertTrue(current() instanceof HomeFragment);
	}

	private Fragment current() {
		idle();
		// Idles first so fragment transactions committed by the last action are applied.
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void idle() {
		// Runs everything already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File write(File dir, String name, String content) throws Exception {
		// Creates the directory first, since it may not exist yet in a fresh test environment.
		dir.mkdirs();
		return Files.writeString(new File(dir, name).toPath(), content).toFile();
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The default charset is enough for these ASCII test contents.
			return new String(in.readAllBytes());
		}
	}

	/** The picker or camera started for request answers this Uri. */
	private void answer(int request, Uri uri) {
		// Takes the latest startActivityForResult; checking the request code proves the right
		// picker or camera was started.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		// The result Intent carries the file Uri as its data, as a picker's would.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	private void takePhoto(String content) throws Exception {
		// Reset so waits on the upload toast see only this photo's.
		ShadowToast.reset();
		a.findViewById(R.id.tab_bar_takephoto).performClick();
		answer(1, Uri.fromFile(write(a.getCacheDir(), content + ".jpg", content)));
	}

	/** Add PDF lists only the PDFs, by name; tapping one uploads it. */
	private void attachPdf(String name) {
		a.addPdfButtonClicked(null);
		// The PDF list is now the current fragment and holds the ListView.
		ListView list = current().getView().findViewById(R.id.listView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row through the adapter and reads text1, so it checks what the user
			// sees: names, not paths.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		}
		// sorted() is case-sensitive, so B.PDF comes before a.pdf; notes.txt must be absent.
		assertEquals(List.of("B.PDF", "a.pdf"), names.stream().sorted().toList());
		// Clicks the row at that name's unsorted index, its real list position.
		shadowOf(list).performItemClick(names.indexOf(name));
		waitFor("pdf upload", () -> a.getString(R.string.FILE_UPLOADED).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private List<String> sent() {
		List<String> texts = new ArrayList<>();
		// All messages with the friend's SIP name in order, so indexes match send order.
		for (LinphoneChatMessage m : LinphoneManager.getLc().getOrCreateChatRoom(friend.getSipName()).getHistory()) {
			texts.add(m.getText());
		}
		return texts;
	}

	private void call() {
		idle();
		a.findViewById(R.id.placeCallButton).performClick();
		// Moves the outgoing call straight to Connected without a ringing phase.
		LinphoneManager.getInstance().changeCallState(LinphoneManager.getInstance().getOutgoingCall(), LinphoneCall.State.Connected, null);
		idle();
	}

	/** A file the friend uploaded, by its URL. */
	private String upload(String type) throws Exception {
		// The upload answers its path as a JSON string, which getFileUrl joins to baseUrl.
		return friend.getFileUrl(NetworkManager.MAPPER.readValue(post("upload?id=" + friend.getId() + "&type=" + type, "data", "from-bob"), String.class));
	}

	private void yes(int message) {
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is formatted with the friend's display name, so this also checks whom it
		// names.
		assertEquals(a.getString(message, friend.getDisplayName()), shadowOf(d).getMessage());
		// Idles before and after, so the dialog exists and its effect has run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
