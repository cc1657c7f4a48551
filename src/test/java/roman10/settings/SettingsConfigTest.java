/*
 * Covers the output-folder setting through the real screens: VideoBrowser's menu opens
 * SettingsConfig, whose first entry opens SetOutputDirDialog. The test types a path, presses OK or
 * Cancel, and then checks the stored default, the toast and the summary shown on the settings
 * screen. The activity controller is kept so the screen can be destroyed and its receiver count
 * compared.
 */
package roman10.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import roman10.AndroidHost;

import roman10.media.converter.VideoBrowser;
import roman10.media.convertercn.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsConfigTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private File dir;
	/**
	 * The controller is kept, not just the activity, so that a test can call destroy on it later.
	 */
	private org.robolectric.android.controller.ActivityController<SettingsConfig> screen;
	private SettingsConfig settings;

	@Before
	public void setUp() {
		AndroidHost.mountStorage();
		dir = new File(app.getCacheDir(), "settings");
		dir.mkdirs();
		// opened from VideoBrowser's menu
		VideoBrowser vb = Robolectric.buildActivity(VideoBrowser.class).setup().get();
		// Menu item 1 is the one that starts SettingsConfig. Its started intent is then used to
		// build the screen.
		shadowOf(vb).clickMenuItem(1);
		screen = Robolectric.buildActivity(SettingsConfig.class, shadowOf(vb).getNextStartedActivity()).setup();
		settings = screen.get();
	}

	private PreferenceScreen entry() {
		// The output-folder entry is the first preference of the first category. Its intent opens
		// the dialog.
		return (PreferenceScreen) ((PreferenceCategory) settings.getPreferenceScreen().getPreference(0)).getPreference(0);
	}

	/** opens the entry's dialog, types the folder and presses the button */
	private SetOutputDirDialog type(String folder, int button) {
		SetOutputDirDialog dialog = Robolectric.buildActivity(SetOutputDirDialog.class, entry().getIntent()).setup().get();
		((EditText) dialog.findViewById(R.id.change_output_dir_dialog_edit)).setText(folder);
		dialog.findViewById(button).performClick();
		// Work posted by the dialog, including the summary refresh on the still-open settings
		// screen, runs only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
		return dialog;
	}

	@Test
	public void savedFolderShowsInTheSettings() {
		// Before anything is saved, the summary shows the stored default folder.
		assertEquals(SettingsStatic.getDefaultOutputDir(app), entry().getSummary().toString());
		type(dir.getPath(), R.id.change_output_dir_dialog_ok_button);
		assertEquals(dir.getAbsolutePath() + "/", SettingsStatic.getDefaultOutputDir(app));
		assertEquals("Output folder " + dir.getPath() + " is saved.", ShadowToast.getTextOfLatestToast());
		// The summary changes without reopening the screen.
		assertEquals(dir.getAbsolutePath() + "/", entry().getSummary().toString());
		// a closed settings screen no longer listens for refreshes
		int listening = shadowOf(settings.getApplication()).getRegisteredReceivers().size();
		screen.destroy();
		assertEquals(listening - 1, shadowOf(settings.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void newFolderIsCreatedOthersAreNotStored() throws Exception {
		File created = new File(dir, "new/out");
		// A folder that does not exist yet is created with its missing parents, and then saved.
		type(created.getPath(), R.id.change_output_dir_dialog_ok_button);
		assertTrue(created.isDirectory());
		assertEquals(created.getPath() + "/", SettingsStatic.getDefaultOutputDir(app));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" is created and saved."));

		File plain = new File(dir, "plain");
		plain.createNewFile();
		// A path below a plain file cannot be created. The failure toast is shown, and the last
		// saved folder stays.
		type(plain.getPath() + "/below", R.id.change_output_dir_dialog_ok_button);
		assertEquals(app.getString(R.string.set_output_dir_dialog_toast_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(created.getPath() + "/", SettingsStatic.getDefaultOutputDir(app));

		// Cancel stores nothing. The check on "below" shows the failed save left nothing on disk.
		type(dir.getPath(), R.id.change_output_dir_dialog_cancel_button);
		assertEquals(created.getPath() + "/", SettingsStatic.getDefaultOutputDir(app));
		assertFalse(new File(plain, "below").exists());
	}
}
