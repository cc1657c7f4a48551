package roman10.media.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import roman10.AndroidHost;
import roman10.media.convertercn.R;

@RunWith(RobolectricTestRunner.class)
public class FFmpegInterfaceTest {
	private AndroidHost host;
	private File dir, input;
	private FFmpegInterface screen;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		dir = new File(AndroidHost.SDCARD, "ff");
		AndroidHost.deleteTree(dir);
		input = AndroidHost.makeVideo(new File(dir, "in.avi"), 4);
		// the app starts from VideoBrowser; its menu opens the FFmpeg interface
		VideoBrowser vb = Robolectric.buildActivity(VideoBrowser.class).setup().get();
		shadowOf(vb).clickMenuItem(0);
		Intent opened = shadowOf(vb).getNextStartedActivity();
		screen = Robolectric.buildActivity(FFmpegInterface.class, opened).setup().get();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void ok(String cmd) {
		FFmpegInterface.editCmd.setText(cmd);
		FFmpegInterface.btnOk.performClick();
	}

	private void waitForRecord(String status) {
		host.runUntil("the ffmpeghistory row", 60, () -> AndroidHost.count("ffmpeghistory", "status=" + status) == 1
				&& FFmpegInterface.btnOk.getText().toString().equals("OK"));
	}

	private static String probe(File f) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=codec_type", "-of", "csv=p=0", f.getPath()).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void typedCommandConverts() throws Exception {
		File out = new File(dir, "out.mp4");
		ok("-i " + input + " -vcodec mpeg4 " + out);
		assertEquals("Stop", FFmpegInterface.btnOk.getText().toString());
		waitForRecord("1");
		assertEquals("video", probe(out));
		assertTrue(FFmpegInterface.textOutput.getText().toString().contains("Output #0"));
		assertEquals(1, AndroidHost.count("converted", "status=1"));
	}

	@Test
	public void existingTargetIsReplacedOnlyAfterYes() throws Exception {
		File out = new File(dir, "out.mp4");
		Files.write(out.toPath(), "old".getBytes());
		ok("-i " + input + " -vcodec mpeg4 " + out);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("File Already Exists", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();
		assertEquals(0, host.ffmpegRuns);
		assertEquals("old", new String(Files.readAllBytes(out.toPath())));

		FFmpegInterface.btnOk.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRecord("1");
		assertEquals("video", probe(out));
	}

	@Test
	public void missingInputIsReportedAndNothingRuns() {
		ok("-i " + new File(dir, "none.avi") + " " + new File(dir, "out.mp4"));
		host.runUntil("the message", 30, () -> FFmpegInterface.textOutput.getText().toString().equals("Input file not exist."));
		assertEquals(0, host.ffmpegRuns);
	}

	@Test
	public void rejectedCommandFails() {
		ok("-i " + input + " -vcodec nosuchcodec " + new File(dir, "out.mp4"));
		waitForRecord("2");
		assertEquals(1, AndroidHost.count("converted", "status=2"));
		Intent opens = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(FailureDiagnoseDialog.class.getName(), opens.getComponent().getClassName());
	}

	private String statusText() {
		Notification n = shadowOf(notifications()).getNotification(100);
		View v = n.contentView.apply(screen, new FrameLayout(screen));
		return ((TextView) v.findViewById(R.id.status_text)).getText().toString();
	}

	private NotificationManager notifications() {
		return (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void killedServiceEndsTheCommand() {
		host.ffmpegHangs = true;
		ok("-i " + input + " " + new File(dir, "out.mp4"));
		host.runUntil("a check that finds the service alive", 30, () -> ShadowLog.getLogsForTag("VideoBrowserBgService").stream()
				.anyMatch(log -> log.msg.equals("ffmpeg service is too slow")));
		host.setFFmpegRunning(false);
		host.runUntil("the failure", 30, () -> FFmpegInterface.textOutput.getText().toString().startsWith("ffmpeg command failed."));
		assertEquals(FailureDiagnoseDialog.class.getName(),
				shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void stopEndsFFmpeg() {
		ok("-i " + input + " -vf realtime -vcodec mpeg4 " + new File(dir, "out.mp4"));
		host.runUntil("ffmpeg's progress", 30, () -> FFmpegInterface.progressText1.getText().toString().matches("[1-9].*"));
		// ffmpegService's own notification shows the progress too
		host.runUntil("the notification's progress", 30, () -> statusText().startsWith("Convert in.avi: "));
		FFmpegInterface.btnOk.performClick();
		waitForRecord("3");
		assertEquals(1, AndroidHost.count("converted", "status=3"));
	}
}
