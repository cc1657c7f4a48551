/*
 * Checks the failure-report dialog against a seeded "converted" table: confirming builds a report
 * and hands it to a share intent, and cancelling only closes. The database rows are written and
 * closed before the activity starts, so the dialog reads them when it counts.
 */
package roman10.media.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roman10.AndroidHost;
import roman10.database.DataHelper;
import roman10.media.convertercn.R;

@RunWith(RobolectricTestRunner.class)
public class FailureDiagnoseDialogTest {
	private AndroidHost host;
	private FailureDiagnoseDialog dialog;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		dh.createDatabaseIfNotExist();
		dh.openDatabaseForWrite();
		// One row each has status 3, -1 and 2, and two rows have status 1. The expected report
		// therefore has counts 1, 1, 2 and 1, and lists only /v4 (index 4, status 2) as a failed
		// pair.
		int[] statuses = {3, -1, 1, 1, 2};
		for (int i = 0; i < statuses.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put("id", i + 1);
			cv.put("oriname", "/v" + i + ".avi");
			cv.put("conname", "/v" + i + ".mp4");
			cv.put("status", statuses[i]);
			// Rows get ids 1 to 5 and the paths /v0 to /v4, so each path shows which status it was
			// given.
			dh.db.insert("converted", null, cv);
		}
		dh.close();
		// the content intent of a 'conversion failed' notification
		dialog = Robolectric.buildActivity(FailureDiagnoseDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), FailureDiagnoseDialog.class)).setup().get();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void yesSendsTheReport() {
		dialog.findViewById(R.id.dialog_failure_diagnose_confirm).performClick();
		// The report is not ready when the click returns, so the test waits until the dialog is
		// finishing before it looks for the started intent.
		host.runUntil("the report", 30, () -> dialog.isFinishing());
		Intent send = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The counts and the failed pair must be in this order and be followed directly by the
		// logcat header.
		assertTrue(text.contains("No. of cancelled conversions: 1\nNo. of reuse ids: 1\n"
				+ "No. of successful conversions: 2\nNo. of failed conversions: 1\n/v4.avi=>/v4.mp4\n*****Logcat records*****\n"));
		assertTrue(text.contains("*****Device info*****Device: "));
	}

	@Test
	public void noCloses() {
		// Cancel must finish the dialog without starting any activity, so no share intent is left
		// to read.
		dialog.findViewById(R.id.dialog_failure_diagnose_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(dialog).getNextStartedActivity());
	}
}
