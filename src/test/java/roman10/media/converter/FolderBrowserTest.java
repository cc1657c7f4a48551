/*
 * Drives the output-folder picker the way the converter opens it: for a result, from Convert with
 * one video selected. Each folder is loaded in the background, so every step that opens a folder
 * waits for a new list adapter before it checks rows, the header text or the result intent.
 * Context-menu choices are sent through a proxy MenuItem that only answers the two calls the
 * activity needs.
 */
package roman10.media.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import roman10.AndroidHost;
import roman10.media.convertercn.R;
import roman10.settings.SettingsStatic;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
	private AndroidHost host;
	private File dir;
	private FolderBrowser fb;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		// The tree holds a nested folder, a dot-folder, a folder to be deleted later and one plain
		// file. The expected listings show which of these are kept.
		dir = new File(AndroidHost.SDCARD, "fb");
		AndroidHost.deleteTree(dir);
		new File(dir, "sub/deeper").mkdirs();
		new File(dir, ".ts2").mkdirs();
		new File(dir, "gone").mkdirs();
		new File(dir, "a.avi").createNewFile();
		// opened for a result by VideoBrowser's Convert
		VideoBrowser vb = Robolectric.buildActivity(VideoBrowser.class,
				new Intent().putExtra(VideoBrowser.VIDEO_BROWSER_LOAD_PATH_STR, dir.getPath())).setup().get();
		// Convert needs a selection, because with nothing selected it only shows a toast and opens
		// no picker.
		shadowOf(vb.getListView()).performItemClick(AndroidHost.rows(vb.getListView()).indexOf(dir + "/a.avi"));
		vb.findViewById(R.id.video_browser_btn3).performClick();
		fb = Robolectric.buildActivity(FolderBrowser.class, shadowOf(vb).getNextStartedActivityForResult().intent).setup().get();
		// The first listing arrives asynchronously. At that point it already contains the test
		// folder itself (see choosesTheShownFolder).
		host.runUntil("the folder list", 10, () -> fb.getListAdapter().getCount() > 0);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void tap(String path) {
		shadowOf(fb.getListView()).performItemClick(AndroidHost.rows(fb.getListView()).indexOf(path));
	}

	private void contextMenu(int itemId, String path) {
		int position = AndroidHost.rows(fb.getListView()).indexOf(path);
		// Any other call on the proxy returns null. Position and id are both the row's index in
		// the list.
		fb.onContextItemSelected((MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
				new Class<?>[] {MenuItem.class}, (proxy, method, args) -> method.getName().equals("getItemId") ? itemId
						: method.getName().equals("getMenuInfo") ? new AdapterView.AdapterContextMenuInfo(null, position, position) : null));
	}

	/** does what opens a folder and waits until its rows are shown */
	private void load(Runnable action) {
		Object before = fb.getListAdapter();
		action.run();
		// This relies on each load installing a new adapter object. If the old adapter were
		// refilled in place, the wait would run to its limit.
		host.runUntil("the folder list", 10, () -> fb.getListAdapter() != before);
	}

	private void shows(File folder) {
		assertTrue(((TextView) fb.findViewById(R.id.dialog_folderbrowser_text)).getText().toString().endsWith(folder.getPath()));
	}

	@Test
	public void choosesTheShownFolder() {
		assertTrue(AndroidHost.rows(fb.getListView()).contains(dir.getPath()));
		load(() -> tap(dir.getPath()));
		// The dot-folder .ts2, the nested sub/deeper and the file a.avi are left out, and ".."
		// leads back up.
		assertEquals(List.of("..", dir + "/gone", dir + "/sub"), AndroidHost.rows(fb.getListView()));
		shows(dir);
		fb.findViewById(R.id.dialog_folderbrowser_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		assertEquals(dir.getPath(), shadowOf(fb).getResultIntent().getStringExtra("selectedfolder"));
	}

	@Test
	public void entersGoesUpAndSetsDefault() {
		load(() -> tap(dir.getPath()));
		// Context item 1 opens the folder, just as tapping it does.
		load(() -> contextMenu(1, dir + "/sub"));
		shows(new File(dir, "sub"));
		load(() -> tap(".."));
		shows(dir);
		fb.findViewById(R.id.dialog_folderbrowser_default).performClick();
		assertEquals(dir + "/", SettingsStatic.getDefaultOutputDir(RuntimeEnvironment.getApplication()));
		// The default is saved with a trailing slash, while the returned folder has none.
		assertEquals(dir.getPath(), shadowOf(fb).getResultIntent().getStringExtra("selectedfolder"));
	}

	@Test
	public void refusesFolderItCannotWrite() {
		load(() -> tap(dir.getPath()));
		// The row for "gone" is still listed, but the folder no longer exists on disk.
		new File(dir, "gone").delete();
		tap(dir + "/gone");
		assertEquals(fb.getString(R.string.video_browser_toast_cannot_write), ShadowToast.getTextOfLatestToast());
		shows(dir);
		// Item 0 on the missing folder has to leave the picker open. One host step gives any
		// posted work the chance to run first.
		contextMenu(0, dir + "/gone");
		host.step();
		assertFalse(fb.isFinishing());
	}

	@Test
	public void closingWhileAFolderLoadsIsSafe() {
		List<Runnable> loads = new ArrayList<Runnable>();
		// The captured loads are held back until the activity has been destroyed. Running them
		// afterwards and then draining the main looper must not throw.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Robolectric.buildActivity(FolderBrowser.class).setup().pause().stop().destroy();
		loads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelReturnsNothing() {
		fb.findViewById(R.id.dialog_folderbrowser_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		assertTrue(fb.isFinishing());
	}
}
