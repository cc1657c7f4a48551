/*
 * Exercises the video browser end to end: it lists a folder, picks videos, gets an output folder
 * back from FolderBrowser as a result, and runs real conversions through VideoBrowserBgService.
 * Batch progress lives in static fields of VideoBrowser, such as the index of the current video,
 * the input list, the command list and the success, failure and interrupt counters. The tests read
 * and change these directly, so a test that edits a command must do so after Convert fills the
 * list. Outcomes are also checked through rows in the "converted" table and through posted
 * notifications.
 */
package roman10.media.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import roman10.AndroidHost;
import roman10.media.convertercn.R;

@RunWith(RobolectricTestRunner.class)
public class VideoBrowserTest {
	private AndroidHost host;
	private File dir;

	@Before
	public void setUp() {
		host = new AndroidHost();
		dir = new File(AndroidHost.SDCARD, "vb");
		// Each test starts from an empty folder, so listings and output files from earlier runs
		// cannot leak in.
		AndroidHost.deleteTree(dir);
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private VideoBrowser start(File folder) {
		Intent intent = new Intent().putExtra(VideoBrowser.VIDEO_BROWSER_LOAD_PATH_STR, folder.getPath());
		return Robolectric.buildActivity(VideoBrowser.class, intent).setup().get();
	}

	@Test
	public void startListsSubfoldersAndVideos() throws Exception {
		new File(dir, "sub").mkdirs();
		AndroidHost.makeVideo(new File(dir, "a.mp4"), 1);
		new File(dir, "notes.txt").createNewFile();
		VideoBrowser vb = start(dir);
		// Hidden from the list are files that are not videos, like notes.txt. Folders come before
		// videos.
		assertEquals(List.of("..", dir + "/sub", dir + "/a.mp4"), AndroidHost.rows(vb.getListView()));
	}

	private void select(VideoBrowser vb, String path) {
		int i = AndroidHost.rows(vb.getListView()).indexOf(path);
		shadowOf(vb.getListView()).performItemClick(i);
	}

	/** Convert, then the output folder as FolderBrowser returns it */
	private void convertInto(VideoBrowser vb, File out) {
		vb.findViewById(R.id.video_browser_btn3).performClick();
		Intent picker = shadowOf(vb).getNextStartedActivityForResult().intent;
		assertEquals(FolderBrowser.class.getName(), picker.getComponent().getClassName());
		// This stands in for the picker: the browser receives the chosen folder as the
		// "selectedfolder" extra with RESULT_OK, which starts the batch.
		shadowOf(vb).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedfolder", out.getPath()));
	}

	private void waitForBatch() {
		// A batch counts as done only when the index has passed the last input and the progress
		// bar is hidden. Waiting on either one alone could end the wait too early.
		host.runUntil("the batch", 90, () -> VideoBrowser.mCurrentVideo >= VideoBrowser.mInputFilePathList.size()
				&& VideoBrowser.progressBar.getVisibility() == View.GONE);
	}

	@Test
	public void convertsSelectedVideosIntoChosenFolder() throws Exception {
		File a = AndroidHost.makeVideo(new File(dir, "a.avi"), 1);
		File b = AndroidHost.makeVideo(new File(dir, "b.mkv"), 1);
		File out = new File(dir, "out");
		out.mkdirs();
		VideoBrowser vb = start(dir);
		select(vb, a.getPath());
		select(vb, b.getPath());
		convertInto(vb, out);
		assertEquals(View.VISIBLE, VideoBrowser.progressBar.getVisibility());
		waitForBatch();

		assertTrue(new File(out, "a.mp4").length() > 0);
		assertTrue(new File(out, "b.mp4").length() > 0);
		// The background service must have released its wake lock once the batch ends.
		assertFalse(host.batchService().wl.isHeld());
		assertEquals(2, VideoBrowser.msuccess);
		assertEquals(2, AndroidHost.count("converted", "status=1"));
		NotificationManager nm = (NotificationManager) vb.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 is the "batch finished" one here. Its intent reopens the browser in the
		// output folder, with a trailing slash added.
		Intent opens = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(VideoBrowser.class.getName(), opens.getComponent().getClassName());
		assertEquals(out.getPath() + "/", opens.getStringExtra(VideoBrowser.VIDEO_BROWSER_LOAD_PATH_STR));
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private VideoBrowser startBatch(File out, String... names) throws Exception {
		for (String name : names)
			AndroidHost.makeVideo(new File(dir, name), 4);
		out.mkdirs();
		VideoBrowser vb = start(dir);
		for (String name : names)
			select(vb, new File(dir, name).getPath());
		convertInto(vb, out);
		return vb;
	}

	/** makes the first video convert at its own pace, so that it can be stopped */
	private void slowDownFirst() {
		// Commands are single strings with '*' between arguments. Adding ffmpeg's -re after -y
		// makes it read the input at its native rate, so the first video is still running when the
		// stop dialog is used.
		VideoBrowser.mConversionCmds.set(0, VideoBrowser.mConversionCmds.get(0).replace("ffmpeg*-y*", "ffmpeg*-y*-re*"));
	}

	private void whileFirstConverts(int button) {
		// This waits until the first video reports nonzero progress, so the stop hits a conversion
		// that is running and not one that has not started.
		host.runUntil("ffmpeg's progress", 30, () -> VideoBrowser.mCurrentVideo == 0
				&& VideoBrowser.progressText1.getText().toString().matches("[1-9].*"));
		VideoBrowser.progressBtn.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void retriesWithAlternateCommandAfterFailure() throws Exception {
		File out = new File(dir, "out");
		startBatch(out, "a.avi");
		// Changing the codec name makes the first command fail. The video is still expected to
		// convert, so a second command must be tried.
		VideoBrowser.mConversionCmds.set(0, VideoBrowser.mConversionCmds.get(0).replace("mpeg4", "nosuchcodec"));
		waitForBatch();
		assertTrue(new File(out, "a.mp4").length() > 0);
		assertEquals(1, VideoBrowser.msuccess);
		assertEquals(0, VideoBrowser.mfailed);
		assertEquals(1, AndroidHost.count("converted", "status=1"));
		// The failed first attempt and the successful retry each leave their own row.
		assertEquals(1, AndroidHost.count("converted", "status=2"));
	}

	@Test
	public void bothCommandsFailingReportsFailure() throws Exception {
		// A text file with a video extension makes both commands fail.
		Files.write(new File(dir, "bad.avi").toPath(), "not a video".getBytes());
		VideoBrowser vb = start(dir);
		select(vb, new File(dir, "bad.avi").getPath());
		convertInto(vb, new File(dir, "out"));
		waitForBatch();
		assertEquals(1, VideoBrowser.mfailed);
		// Both failed attempts are recorded. Notification 2 opens the failure-report dialog that
		// FailureDiagnoseDialogTest covers.
		assertEquals(2, AndroidHost.count("converted", "status=2"));
		Intent opens = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(FailureDiagnoseDialog.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void stopCurrentCancelsItAndGoesOn() throws Exception {
		File out = new File(dir, "out");
		startBatch(out, "a.avi", "b.avi");
		slowDownFirst();
		// The positive button stops only the current video: a.avi is counted as interrupted with
		// status 3, and b.avi still converts.
		whileFirstConverts(DialogInterface.BUTTON_POSITIVE);
		waitForBatch();
		assertEquals(1, VideoBrowser.minterrupted);
		assertEquals(1, VideoBrowser.msuccess);
		assertEquals(1, AndroidHost.count("converted", "status=3"));
		assertTrue(new File(out, "b.mp4").length() > 0);
	}

	@Test
	public void stopAllEndsTheBatch() throws Exception {
		File out = new File(dir, "out");
		startBatch(out, "a.avi", "b.avi");
		slowDownFirst();
		// The neutral button stops the whole batch. This test waits for notification 3 rather than
		// the end of the batch, because b.avi is never converted and the index stays at 1.
		whileFirstConverts(DialogInterface.BUTTON_NEUTRAL);
		host.runUntil("the cancelled notification", 30, () -> shadowOf(notifications()).getNotification(3) != null);
		assertEquals(1, VideoBrowser.minterrupted);
		assertFalse(VideoBrowserBgService.mRunFFmpeg);
		assertEquals(1, VideoBrowser.mCurrentVideo);
		assertFalse(new File(out, "b.mp4").exists());
	}

	@Test
	public void convertWithNothingSelectedOnlyToasts() {
		VideoBrowser vb = start(dir);
		vb.findViewById(R.id.video_browser_btn3).performClick();
		assertEquals(vb.getString(R.string.video_browser_no_video_selected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(vb).getNextStartedActivity());
		// Neither an activity nor the conversion service may be started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
