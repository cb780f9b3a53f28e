package net.zalvelix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Local recordings and snapshots, and the storage folder picker from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A picked folder outlives the main screen; the next test's main screen starts with its default. */
	@After
	public void tearDown() {
		ActivityMain.storagePath = "";
		if (MediaProviderStub.hold != null) MediaProviderStub.hold.countDown();
	}

	/** Stand-in for the system media provider the scanner asks: every scanned file gets one content URI. */
	public static class MediaProviderStub extends ContentProvider {
		static final Uri SCANNED = Uri.parse("content://media/external/file/7");
		static final List<String> scanned = new ArrayList<>();
		/** When set, a scan waits in the provider until it is counted down. */
		static volatile CountDownLatch hold;
		@Override public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			try {
				if (hold != null) hold.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void recordingsAreListedAndOpenedThroughTheScanner() throws Exception {
		File docs = tmp.newFolder("Documents");
		File folder = new File(docs, "SmartbearS Plus");
		assertTrue(folder.mkdirs());
		new File(folder, "rec_0001.mp4").createNewFile();
		new File(folder, "snap_0002.jpg").createNewFile();
		ActivityMain.documentsPath = docs.getAbsolutePath();
		Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);

		ActivityController<ThumbnailVideoList> built = Robolectric.buildActivity(ThumbnailVideoList.class).setup();
		ThumbnailVideoList screen = built.get();
		ListView list = screen.findViewById(R.id.lst_thumbnailvideo);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.videoTitleText)).getText().toString());
		assertTrue(titles.toString(), titles.contains("rec_0001.mp4") && titles.contains("snap_0002.jpg"));

		int rec = titles.indexOf("rec_0001.mp4");
		list.getChildAt(rec).findViewById(R.id.layout_item).performClick();
		Intent viewer = null;
		for (int i = 0; i < 100 && viewer == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			viewer = shadowOf(screen).getNextStartedActivity();
		}
		assertNotNull("no viewer opened", viewer);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(MediaProviderStub.SCANNED, viewer.getData());
		assertEquals(new File(folder, "rec_0001.mp4").getAbsolutePath(), MediaProviderStub.scanned.get(0));

		// Tapped again, then sent to the background while the scan runs: its late result opens nothing.
		MediaProviderStub.hold = new CountDownLatch(1);
		list.getChildAt(rec).findViewById(R.id.layout_item).performClick();
		for (int i = 0; i < 100 && MediaProviderStub.scanned.size() < 2; i++) Thread.sleep(20);
		built.pause().stop();
		MediaProviderStub.hold.countDown();
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(screen).peekNextStartedActivity() == null; i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void missingRecordingsFolderLeavesTheListEmpty() throws Exception {
		ActivityMain.documentsPath = tmp.getRoot().getAbsolutePath() + "/none";
		ThumbnailVideoList screen = Robolectric.buildActivity(ThumbnailVideoList.class).setup().get();
		assertEquals(0, ((ListView) screen.findViewById(R.id.lst_thumbnailvideo)).getAdapter().getCount());
	}

	/** Walks from "/" down to dir by tapping each folder's row, as a user would. */
	private static void navigateTo(MyFileManager screen, File dir) {
		ListView list = screen.getListView();
		for (String part : dir.getAbsolutePath().substring(1).split("/")) {
			int pos = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (part.equals(list.getAdapter().getItem(i))) pos = i;
			assertTrue("no row for " + part, pos >= 0);
			shadowOf(list).performItemClick(pos);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(dir.getAbsolutePath(), ((TextView) screen.findViewById(R.id.mPath)).getText().toString());
	}

	@Test
	public void folderPickerNavigatesAndReturnsTheChosenPath() throws Exception {
		File chosen = tmp.newFolder("recordings");
		new File(chosen, "clip.mp4").createNewFile();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		MyFileManager screen = MainScreenTest.menu(main, R.id.menu_storage_folder, MyFileManager.class);
		assertEquals("/", ((TextView) screen.findViewById(R.id.mPath)).getText().toString());
		navigateTo(screen, chosen);
		// Inside a folder: the root and parent rows come first, then only its subfolders (no files).
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertEquals("b1", screen.getListView().getAdapter().getItem(0));
		assertEquals("b2", screen.getListView().getAdapter().getItem(1));

		screen.findViewById(R.id.buttonConfirm).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(2, shadowOf(screen).getResultCode());
		MainScreenTest.returnResult(main, screen);
		Robolectric.buildActivity(ActivityMain.class).setup(); // a re-created main screen (a rotation) keeps it
		assertEquals(chosen.getAbsolutePath(), ActivityMain.documentsPath);
		assertEquals(chosen.getAbsolutePath(), ActivityMain.storagePath);
	}

	@Test
	public void folderPickerRefusesAPathThatCannotBeWritten() throws Exception {
		File chosen = tmp.newFolder("gone");
		MyFileManager screen = MainScreenTest.menu(Robolectric.buildActivity(ActivityMain.class).setup().get(),
				R.id.menu_storage_folder, MyFileManager.class);
		navigateTo(screen, chosen);
		assertTrue(chosen.delete());
		screen.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(alert);
		assertEquals(screen.getString(R.string.file_path_no_use), shadowOf(alert).getMessage().toString());
	}
}
